/*
 * Maps each source folder under the chosen roots by relative path, walking subfolders recursively
 * through the source-code directory filter. Roots are mapped along with their descendants whatever
 * the saveRoot flag says. Save-solution links get a SolutionSelectionAdapter built with this
 * page's wizard and a null third argument.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;
import com.allenex.builder.jdt.SourceCodeDirectoryFileFilter;
import com.allenex.infusion.wizard.subsystems.FolderElement;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class JavaSubsystemsPage extends SubsystemsPage {

	public JavaSubsystemsPage(SourceWizard wizard) {
		super(wizard);
	}

	protected void buildFolderElementMap(File f) {
		FolderElement fe = new FolderElement(f);
		// A folder with the same relative path as an earlier one replaces its entry.
		folderElementMap.put(fe.getRelativePath(), fe);

		File[] children = f.listFiles(new SourceCodeDirectoryFileFilter());
		// an unreadable folder has no children to map
		if (children != null)
			for (File child : children)
				buildFolderElementMap(child);
	}

	@Override
	protected void buildFolderElementMap(List<File> files, boolean saveRoot) {
		for (File file : files)
			buildFolderElementMap(file);
	}

	protected void addSaveSolutionListener(Link link, Shell shell, SubsystemsPage subsystemsPage, List<String> includes) {
		link.addSelectionListener(new SolutionSelectionAdapter(shell, wizard, null, subsystemsPage, includes));
	}
}
