/*
 * Subsystem page for C and C++ sources that passes the macros from its MacroPage to the
 * save-configuration and save-solution links, and indexes each folder under the given roots.
 * buildFolderElementMap walks depth-first into subfolders, keying each FolderElement by relative
 * path, so a later folder with an equal relative path replaces the earlier entry.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;
import com.allenex.infusion.wizard.subsystems.FolderElement;
import com.allenex.util.configurator.DirectoryFileFilter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class CAndCPPSubsystemsPage extends SubsystemsPage {

	private final MacroPage macroPage;

	public CAndCPPSubsystemsPage(SourceWizard wizard, MacroPage macroPage) {
		super(wizard);
		this.macroPage = macroPage;
	}
	
	protected void addSaveConfigurationListener(Link link, Shell shell, SubsystemsPage subsystemsPage, List<String> includes) {
		// getMacros() is evaluated when the listener is registered, not on each click.
		link.addSelectionListener(new ExportSelectionAdapterForCpp(shell, subsystemsPage, includes, macroPage.getMacros()));
	}
	
	protected void addSaveSolutionListener(Link link, Shell shell, SubsystemsPage subsystemsPage, List<String> includes) {
		link.addSelectionListener(new SolutionSelectionAdapter(shell, wizard, macroPage.getMacros(), subsystemsPage, includes));
	}

	@Override
	protected void buildFolderElementMap(List<File> files, boolean saveRoot) {
		for (File file : files) {
			FolderElement fe = new FolderElement(file, saveRoot);
			this.folderElementMap.put(fe.getRelativePath(), fe);
			// Recursion stops where the filtered listing is empty, and saveRoot is passed
			// unchanged to every depth.
			buildFolderElementMap(Arrays.asList(file.listFiles(new DirectoryFileFilter())), saveRoot);
		}
	}
}
