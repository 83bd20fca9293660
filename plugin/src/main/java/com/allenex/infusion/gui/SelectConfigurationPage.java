/*
 * A wizard page that puts the source folder on the shared SourceWizard and keeps the ignore rules
 * path and a configuration's includes and macros. Both buttons first check that the source path
 * names an existing directory. New empties the includes and macros and leaves the next steps to
 * the subclass. Load parses a .nfs file, marks the page complete, lets the subclass fill the next
 * pages, then shows the next page.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The first page: the source folder, a new or a loaded .nfs configuration, and the ignore rules.
 */
public abstract class SelectConfigurationPage extends WizardPage {

	/**
	 * Replaced rather than cleared on New or Load, so a list fetched earlier through
	 * getIncludeFiles does not see the new entries; the same holds for macros.
	 */
	private List<String> includeFiles = new ArrayList<String>();

	private List<String> macros = new ArrayList<String>();

	/**
	 * Empty means no rules file, which getIgnoreRules turns into null.
	 */
	private String ignoreRulesFile = "";

	public SelectConfigurationPage() {
		super("Select configuration");
		setTitle("Select configuration");
		setDescription("Choose the source folder, then start a new configuration or load a .nfs configuration");
		// Stays incomplete until a configuration is loaded or a subclass completes it.
		setPageComplete(false);
	}

	public abstract void createNewConfiguration();

	public abstract void populateNextPages(String configurationFile);

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		// The wizard is cast to SourceWizard, so the page works only inside one; each edit is
		// written through to the wizard's source path.
		final Text source = addPathRow(container, "Source folder:", ((SourceWizard) getWizard()).getSourcePath(), true);
		source.addModifyListener(event -> ((SourceWizard) getWizard()).setSourcePath(source.getText()));
		final Text rules = addPathRow(container, "Ignore rules file:", ignoreRulesFile, false);
		rules.addModifyListener(event -> ignoreRulesFile = rules.getText());

		Button newButton = new Button(container, SWT.NONE);
		newButton.setText("New configuration");
		newButton.addListener(SWT.Selection, event -> {
			if (sourceFolderChosen()) {
				includeFiles = new ArrayList<String>();
				macros = new ArrayList<String>();
				createNewConfiguration();
			}
		});
		Button loadButton = new Button(container, SWT.NONE);
		loadButton.setText("Load configuration...");
		loadButton.addListener(SWT.Selection, event -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.nfs" });
			// The file dialog opens only after the folder check passes; otherwise file is null and
			// only the error message appears.
			String file = sourceFolderChosen() ? dialog.open() : null;
			if (file != null) {
				try {
					// The next pages are filled before they are shown. If the read fails, the page
					// stays put with an error, and the earlier includes and macros have already
					// been replaced by empty lists.
					loadConfiguration(file);
					getContainer().showPage(getWizard().getNextPage(this));
				} catch (IOException e) {
					setErrorMessage("Cannot read " + file + ": " + e.getMessage());
				}
			}
		});
		setControl(container);
	}

	/**
	 * A label, a text and a browse button for a folder or a file.
	 */
	private Text addPathRow(Composite container, String label, String value, boolean folder) {
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setText(value);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(container, SWT.NONE);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, event -> {
			// A cancelled dialog returns null and leaves the text as it was.
			String path = folder ? new DirectoryDialog(getShell()).open() : new FileDialog(getShell(), SWT.OPEN).open();
			if (path != null) {
				text.setText(path);
			}
		});
		return text;
	}

	private boolean sourceFolderChosen() {
		boolean chosen = new File(((SourceWizard) getWizard()).getSourcePath()).isDirectory();
		// A valid folder also clears any earlier error message.
		setErrorMessage(chosen ? null : "Choose an existing source folder first");
		return chosen;
	}

	/**
	 * Reads the includes and macros of a configuration file as ExportSelectionAdapterForCpp
	 * writes it, and hands the file to the next pages.
	 */
	public void loadConfiguration(String configurationFile) throws IOException {
		includeFiles = new ArrayList<String>();
		macros = new ArrayList<String>();
		// Only lines with the exact prefixes count. "INCLUDE: /usr/include" adds /usr/include,
		// while "INCLUDE:/x" without the space and any "@name" subsystem line are skipped here.
		for (String line : Files.readAllLines(Paths.get(configurationFile))) {
			if (line.startsWith("INCLUDE: ")) {
				includeFiles.add(line.substring("INCLUDE: ".length()));
			} else if (line.startsWith("MACRO: ")) {
				macros.add(line.substring("MACRO: ".length()));
			}
		}
		// The page is completed before populateNextPages, so the next pages are filled with this
		// page already complete.
		setPageComplete(true);
		populateNextPages(configurationFile);
	}

	public List<String> getIncludeFiles() {
		return includeFiles;
	}

	public List<String> getMacros() {
		return macros;
	}

	/**
	 * The ignore rules file opened, or null when none is given.
	 */
	public InputStream getIgnoreRules() throws IOException {
		// Opens a new stream on each call, which the caller must close; a path that does not exist
		// throws FileNotFoundException.
		return ignoreRulesFile.length() == 0 ? null : new FileInputStream(ignoreRulesFile);
	}
}
