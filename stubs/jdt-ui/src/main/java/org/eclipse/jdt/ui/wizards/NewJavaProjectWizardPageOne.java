/*
 * STAND-IN for JDT UI's first new-Java-project wizard page (the Eclipse IDE's, whose workbench no registry
 * serves): a JFace wizard page with the project's name and location, nothing else.
 */
package org.eclipse.jdt.ui.wizards;

import java.io.File;
import java.net.URI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewJavaProjectWizardPageOne extends WizardPage {

	private String projectName = "";

	/** The project's location; null places it in the workspace. */
	private URI projectLocationURI;

	private Text name;

	private Text location;

	public NewJavaProjectWizardPageOne() {
		super("NewJavaProjectWizardPageOne");
		setTitle("Create a Java Project");
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		new Label(container, SWT.NONE).setText("Project name:");
		name = new Text(container, SWT.BORDER);
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.setText(projectName);
		name.addModifyListener(event -> setProjectName(name.getText()));
		new Label(container, SWT.NONE).setText("Location:");
		location = new Text(container, SWT.BORDER);
		location.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		location.setText(projectLocationURI == null ? "" : new File(projectLocationURI).getPath());
		location.addModifyListener(event -> projectLocationURI = location.getText().isEmpty() ? null
				: new File(location.getText()).toURI());
		setControl(container);
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String name) {
		projectName = name;
		if (this.name != null && !this.name.getText().equals(name)) {
			this.name.setText(name);
		}
		// Only an empty name keeps the page incomplete here; JDT's page also validates the name
		// and location against the workspace.
		setPageComplete(!name.isEmpty());
	}

	public URI getProjectLocationURI() {
		return projectLocationURI;
	}

	public void setProjectLocationURI(URI uri) {
		projectLocationURI = uri;
		if (location != null) {
			location.setText(uri == null ? "" : new File(uri).getPath());
		}
	}
}
