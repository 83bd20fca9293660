/*
 * Collects a Java project through the standard JDT new-project pages, a configuration page and a
 * subsystems page, then passes the chosen settings to a JavaModelCreator. createPageControls
 * prefills the project name and location from the source path when that path is an existing
 * directory. canFinish refuses until the second page holds an existing Java project, and on each
 * call writes that page's raw classpath into the project. performFinish only returns true;
 * buildModel must be called separately to configure and finish the project and start model
 * building, and listeners registered through addListener hear the outcome from the creator.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.rcp.SourceWizard;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.swt.widgets.Composite;

public class ConfigureJavaProjectWizard extends SourceWizard {
	private NewJavaProjectWizardPageOne fFirstPage;

	private NewJavaProjectWizardPageTwo fSecondPage;

	private JavaSubsystemsPage subsystemsPage;

	private SelectJavaConfigurationPage selectConfigurationPage;

	private JavaModelCreator modelCreator = new JavaModelCreator();

	public ConfigureJavaProjectWizard() {
		super();
	}

	public void addPages() {
		fFirstPage = new InfusionNewJavaProjectWizardPageOne();
		// The second page is built on the first so that it reads the name and location chosen
		// there.
		fSecondPage = new NewJavaProjectWizardPageTwo(fFirstPage);
		selectConfigurationPage = new SelectJavaConfigurationPage();
		subsystemsPage = new JavaSubsystemsPage(this);
		addPage(fFirstPage);
		addPage(fSecondPage);
		addPage(selectConfigurationPage);
		addPage(subsystemsPage);
	}

	public boolean performFinish() {
		return true;
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		File file = new File(getSourcePath());
		// Prefilling happens only once the first page's control exists; a missing path or a plain
		// file leaves the page as it is.
		if (file.exists() && file.isDirectory() && fFirstPage.getControl() != null) {
			fFirstPage.setProjectLocationURI(file.toURI());
			fFirstPage.setProjectName(file.getName());
		}
	}

	public void addListener(ILoadProjectListener listener) {
		modelCreator.addListener(listener);
	}

	public void buildModel() {
		try {
			// Re-initialises the second page from the project's current raw classpath, so
			// configureJavaProject starts from what the project already has.
			if (fSecondPage.getJavaProject() != null)
				fSecondPage.init(fSecondPage.getJavaProject(), fSecondPage.getOutputLocation(),
						fSecondPage.getJavaProject().getRawClasspath(), true);

			try {
				fSecondPage.configureJavaProject(new NullProgressMonitor());
			} catch (CoreException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Configuration failures are only printed, so the project is still finished here.
			fSecondPage.performFinish(new NullProgressMonitor());

			// Parsing is skipped for a null or missing source path; when it runs it reads the
			// project location chosen on the first page, not the source path itself.
			if (getSourcePath() != null && new File(getSourcePath()).exists())
				modelCreator.parseCodeAndBuildModel(subsystemsPage.getSubsystemConfiguration(), fFirstPage
						.getProjectLocationURI().getPath(), getCachePath(), selectConfigurationPage.getIgnoreRules(),
						getLinkVisitorProvider());
		} catch (Exception x) {
			// Every exception is printed and swallowed, so the caller learns the outcome only
			// through the listeners.
			x.printStackTrace();
		}
	}

	@Override
	public boolean canFinish() {
		if (fSecondPage.getJavaProject() != null && !fSecondPage.getJavaProject().exists())
			return false;
		if (fSecondPage.getJavaProject() == null)
			return false;
		try {
			// Each call has the side effect of pushing the page's classpath into the project; a
			// failure is printed and the usual page checks still decide.
			fSecondPage.getJavaProject().setRawClasspath(fSecondPage.getRawClassPath(), true,
					new NullProgressMonitor());
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return super.canFinish();
	}
}
