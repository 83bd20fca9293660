/*
 * A button handler that saves the subsystems page's current subsystem map, together with the
 * include and macro lists, to a .nfs text file chosen in a save dialog. It reports success, or the
 * exception message, in a message box. The static writer produces three sections, each under a
 * dashed header: INCLUDE lines, MACRO lines, then each subsystem as an "@name" line followed by
 * its folder paths and a blank line.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.wizard.subsystems.FolderElement;
import com.allenex.infusion.wizard.subsystems.Subsystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ExportSelectionAdapterForCpp extends SelectionAdapter {

	private final Shell shell;

	private final SubsystemsPage subsystemsPage;

	private final List<String> includes;

	private final List<String> macros;

	public ExportSelectionAdapterForCpp(Shell shell, SubsystemsPage subsystemsPage,
			List<String> includes, List<String> macros) {
		this.shell = shell;
		this.subsystemsPage = subsystemsPage;
		this.includes = includes;
		this.macros = macros;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt
	 * .events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		// The map is prepared before the dialog opens so that getSubsystemMap reflects the page's
		// current state; this happens even if the user then cancels.
		subsystemsPage.prepareSubsystemMap();
		try {
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			dialog.setFileName("configuration.nfs");
			dialog.setFilterExtensions(new String[] { "*.nfs" });
			String fileName = dialog.open();
			// A null result means the dialog was cancelled, so nothing is written and no message
			// is shown.
			if (fileName != null) {
				saveConfigurationFile(fileName, subsystemsPage.getSubsystemMap()
						.values(), includes, macros);
				subsystemsPage.refreshViewers();
				MessageBox messageBox = new MessageBox(shell);
				messageBox
						.setMessage("Project configuration succesfully saved to file "
								+ fileName);
				messageBox.open();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR
					| SWT.OK | SWT.APPLICATION_MODAL);
			messageBox.setMessage(ex.getMessage());
			messageBox.open();
		}
	}

	static public void saveConfigurationFile(String fileName,
			Collection<Subsystem> subsystems, List<String> includes,
			List<String> macros) throws IOException {

		// Example: "conf" becomes "conf.nfs", while "conf.nfs" is left unchanged.
		if (!fileName.endsWith(".nfs")) {
			fileName += ".nfs";
		}

		File file = new File(fileName);
		file.createNewFile();
		// A FileWriter without append mode truncates an existing file, so a re-export replaces the
		// old content.
		PrintWriter outFile = new PrintWriter(new BufferedWriter(new FileWriter(
				file)));
		outFile.println("----------Project includes------------");
		if (includes != null) {
		 for (String anInclude : includes) {
		 outFile.println("INCLUDE: "+ anInclude);
		 }
		} 
		outFile.println("----------Project macros--------------");
		if (macros != null) {
		for (String aMacro : macros) {
			outFile.println("MACRO: "+aMacro);
		}
		}
		
		outFile.println("----------Subsystem configuration-----");
		for (Subsystem sub : subsystems) {
			outFile.println("@" + sub.getName());
			for (FolderElement fe : sub.getElements()) {
				String relativePath = fe.getRelativePath();
				// An empty relative path is written as "." because a blank line is what closes a
				// subsystem's block in this format.
				if (relativePath.length() == 0) {
					relativePath += ".";
				}
				outFile.println(relativePath);
			}
			outFile.println();
		}

		outFile.flush();
		outFile.close();
		// PrintWriter swallows IOExceptions, so checking the error flag after close is the only
		// way write failures surface; they are rethrown to the caller's error box.
		if (outFile.checkError()) {
			throw new IOException("Could not write " + fileName);
		}
	}



}
