/*
 * STAND-IN for JDT UI's second new-Java-project wizard page (the Eclipse IDE's, whose workbench no registry
 * serves): when shown, it makes the Java project of page one on JDT core, at page one's location, with the
 * Java nature, a raw class path of the project as its source and the JRE, and the project as output location.
 */
package org.eclipse.jdt.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class NewJavaProjectWizardPageTwo extends WizardPage {

	private final NewJavaProjectWizardPageOne mainPage;

	private IJavaProject javaProject;

	private IPath outputLocation;

	private IClasspathEntry[] rawClassPath;

	private Label settings;

	public NewJavaProjectWizardPageTwo(NewJavaProjectWizardPageOne mainPage) {
		super("NewJavaProjectWizardPageTwo");
		setTitle("Java Settings");
		this.mainPage = mainPage;
	}

	public void createControl(Composite parent) {
		settings = new Label(parent, SWT.WRAP);
		setControl(settings);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			try {
				createProject();
				settings.setText("Source: " + rawClassPath[0].getPath() + "\nOutput: " + outputLocation);
			} catch (CoreException e) {
				setErrorMessage(e.getMessage());
			}
		}
		super.setVisible(visible);
	}

	/** Makes (or opens) the project of page one and takes its default class path. */
	private void createProject() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(mainPage.getProjectName());
		if (!project.exists()) {
			IProjectDescription description = project.getWorkspace().newProjectDescription(project.getName());
			description.setLocationURI(mainPage.getProjectLocationURI());
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.create(description, null);
		}
		project.open(null);
		init(JavaCore.create(project), project.getFullPath(), new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, false);
	}

	/** Takes the project, and the defaults unless they may not override the project's own class path. */
	public void init(IJavaProject jproject, IPath defaultOutputLocation, IClasspathEntry[] defaultEntries,
			boolean defaultsOverrideExistingClasspath) {
		javaProject = jproject;
		outputLocation = defaultOutputLocation;
		rawClassPath = defaultEntries;
		if (!defaultsOverrideExistingClasspath && jproject.getProject().getFile(".classpath").exists()) {
			try {
				outputLocation = jproject.getOutputLocation();
				rawClassPath = jproject.getRawClasspath();
			} catch (CoreException e) {
				setErrorMessage(e.getMessage());
			}
		}
	}

	public IJavaProject getJavaProject() {
		return javaProject;
	}

	public IPath getOutputLocation() {
		return outputLocation;
	}

	public IClasspathEntry[] getRawClassPath() {
		return rawClassPath;
	}

	/** Writes the class path and the output location to the project. */
	public void configureJavaProject(IProgressMonitor monitor) throws CoreException, InterruptedException {
		javaProject.setRawClasspath(rawClassPath, outputLocation, monitor);
	}

	/** Makes the project when the page was not shown, and configures it. */
	public void performFinish(IProgressMonitor monitor) throws CoreException, InterruptedException {
		if (javaProject == null) {
			createProject();
		}
		configureJavaProject(monitor);
	}
}
