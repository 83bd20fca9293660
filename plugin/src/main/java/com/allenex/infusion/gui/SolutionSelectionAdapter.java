/*
 * A selection handler that asks for a .ifs path and writes the page's current subsystems, includes
 * and macros to a .nfs file with the same base name. It then records the .ifs path on the wizard,
 * where the model is saved after Finish. A message box reports the outcome or the I/O error's
 * message.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves a solution: the model built after Finish goes to the chosen .ifs file, and the
 * configuration it is built with to the .nfs file beside it.
 */
public class SolutionSelectionAdapter extends SelectionAdapter {

	private final Shell shell;

	private final SourceWizard wizard;

	private final List<String> macros;

	private final SubsystemsPage subsystemsPage;

	private final List<String> includes;

	public SolutionSelectionAdapter(Shell shell, SourceWizard wizard, List<String> macros,
			SubsystemsPage subsystemsPage, List<String> includes) {
		this.shell = shell;
		this.wizard = wizard;
		this.macros = macros;
		this.subsystemsPage = subsystemsPage;
		this.includes = includes;
	}

	public void widgetSelected(SelectionEvent e) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFileName("solution.ifs");
		dialog.setFilterExtensions(new String[] { "*.ifs" });
		String fileName = dialog.open();
		if (fileName == null) {
			return;
		}
		// "out/app.ifs" gives the base "out/app"; a name without that suffix is used whole, so
		// "app" gives app.ifs and app.nfs.
		String name = fileName.endsWith(".ifs") ? fileName.substring(0, fileName.length() - 4) : fileName;
		MessageBox messageBox = new MessageBox(shell);
		try {
			// The map is rebuilt from the page first, so the file holds the subsystems as they
			// stand now.
			subsystemsPage.prepareSubsystemMap();
			ExportSelectionAdapterForCpp.saveConfigurationFile(name + ".nfs",
					subsystemsPage.getSubsystemMap().values(), includes, macros);
			// Set only after the .nfs file is written; a failed write leaves the cache path
			// unchanged.
			wizard.setCachePath(name + ".ifs");
			messageBox.setMessage("The model will be saved to " + name + ".ifs after Finish, its configuration is in "
					+ name + ".nfs");
		} catch (IOException ex) {
			messageBox.setMessage(ex.getMessage());
		}
		messageBox.open();
	}
}
