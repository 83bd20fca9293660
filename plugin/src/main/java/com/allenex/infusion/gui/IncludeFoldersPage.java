/*
 * A wizard page that holds the project's include folders, both in a visible list viewer and in a
 * parallel paths list that Add (directory dialog) and Remove (multi-selection) edit together.
 * update() replaces the contents with defaults from the configuration page and then refreshes the
 * following macro page. getIncludePaths joins the folders into one string. Leaving this page
 * pushes the current paths to the subsystems page two steps ahead.
 */
package com.allenex.infusion.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Use this page to define include paths of your project. (the paths where your
 * header files/libraries are situated). Accepts multiple selections
 * 
 * 
 */

public class IncludeFoldersPage extends WizardPage {

	private Composite container;

	private ListViewer folders;

	private Button addButton;

	private Button removeButton;

	/**
	 * Mirrors the viewer's items. Both must change together so that the string built by
	 * getIncludePaths matches what the user sees.
	 */
	private List<String> paths = new ArrayList<String>();

	public String projectPath;

	final  private SelectConfigurationPage selectConfigurationPage;
	
	public IncludeFoldersPage(SelectConfigurationPage selectConfigurationPage) {
		
		super("Include paths");
		setTitle("Include paths");
		setDescription("Add the include paths of the C project");
		this.selectConfigurationPage = selectConfigurationPage;
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setBounds(10, 10, 400, 255);
		folders = new ListViewer(container);
		folders.getList().setBounds(10, 10, 400, 255);
		addButton = new Button(container, SWT.NONE);
		addButton.setText("Add...");
		addButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				DirectoryDialog directoryDialog = new DirectoryDialog(
						container.getShell());

				String path = directoryDialog.open();

				if (path != null) {
					folders.add(path);
					paths.add(path);
				}
			}
		});

		folders.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Remove is enabled only while at least one folder is selected.
				if (event.getSelection().isEmpty()) {
					removeButton.setEnabled(false);
				} else {
					removeButton.setEnabled(true);
				}
			}

		});

		addButton.setBounds(420, 20, 94, 30);
		removeButton = new Button(container, SWT.NONE);
		removeButton.setEnabled(false);
		removeButton.setText("Remove");
		removeButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				Object[] selectedElements = ((IStructuredSelection) folders
						.getSelection()).toArray();

				for (Object anElement : selectedElements) {
					folders.remove(anElement);
					// List.remove(Object) drops only the first equal entry, so each selected
					// element removes one matching path.
					paths.remove(anElement);
				}
			}

		});
		removeButton.setBounds(420, 60, 94, 30);
		setControl(container);
	}

	/**
	 * Take the default paths from the SelectConfigurationPage
	 */
	public void update() {
		List<String> includeFiles = selectConfigurationPage.getIncludeFiles();
		update(includeFiles);		
		// Assumes the page after this one is a MacroPage, which holds in ConfigureCProjectWizard's
		// page order; any other order throws a ClassCastException.
		MacroPage nextPage = (MacroPage) super.getNextPage();
		nextPage.update();
	}
	
	
	public void update(List<String> includeFiles) {
		// Both the list and the viewer are emptied first, so a null argument leaves the page with
		// no include folders.
		paths = new ArrayList<String>();
		folders.remove(folders.getList().getItems());	
		
		if (includeFiles!= null) {
			for (String anInclude : includeFiles) {
					folders.add(anInclude);
					paths.add(anInclude);
			}
			return;
		}
	}

	public String getIncludePaths() {
		// Example: ["/a", "/b"] on a Unix platform yields "/a:/b:", with a trailing separator; an
		// empty list yields "".
		String result = "";
		for (String aPath : paths) {
			result += aPath + File.pathSeparator;
		}
		return result;
	}

	public boolean isPageComplete() {
		return super.isPageComplete();
	}

	
	public IWizardPage getNextPage() {
		// Paths are pushed only when this page is the one being left. The page after the next one
		// is cast to CAndCPPSubsystemsPage, which in the wizard order is the page after the macro
		// page.
		if (isCurrentPage()) {
			((CAndCPPSubsystemsPage) getWizard().getNextPage(this).getNextPage()).modified(paths);
		}

		return super.getNextPage();
	}

}
