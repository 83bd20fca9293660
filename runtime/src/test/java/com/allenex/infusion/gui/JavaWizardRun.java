package com.allenex.infusion.gui;

import com.allenex.infusion.gui.loadlistener.Status;
import com.allenex.memoria.core.Subsystem;
import com.allenex.memoria.core.System;
import com.allenex.metameta.utils.links.HtmlLinkVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Runs the Java wizard in a real dialog inside the Eclipse host, as JavaWizardIT loads it (a fragment of the
 * plug-in): page one gets the folder, page two makes the project, the configuration page gets the source
 * folder and the ignore rules, the subsystems page a subsystem, then Finish and the host's buildModel.
 */
public class JavaWizardRun {

	/** The result page, the rules the importer wrote to the project, then the built system's subsystems. */
	public static List<String> run(String source, String rules, String subsystem, String folder) throws Exception {
		Display display = Display.getDefault();
		ConfigureJavaProjectWizard wizard = new ConfigureJavaProjectWizard();
		CompletableFuture<System> built = new CompletableFuture<System>();
		wizard.addListener((system, linkVisitor, status) -> built.complete(status == Status.OK ? system : null));
		new WizardDialog(null, wizard) {
			{
				setBlockOnOpen(false);
				open();
				NewJavaProjectWizardPageOne pageOne = (NewJavaProjectWizardPageOne) wizard.getStartingPage();
				pageOne.setProjectName(new File(source).getName());
				pageOne.setProjectLocationURI(new File(source).toURI());
				nextPressed();
				nextPressed();
				SelectJavaConfigurationPage configuration = (SelectJavaConfigurationPage) getCurrentPage();
				Control[] row = ((Composite) configuration.getControl()).getChildren();
				((Text) row[1]).setText(source);
				((Text) row[4]).setText(rules);
				configuration.createNewConfiguration();
				SubsystemsPage subsystems = (SubsystemsPage) getCurrentPage();
				subsystems.addSubsystem(subsystem, List.of(subsystems.folderElementMap.get(folder)));
				finishPressed();
			}
		};
		wizard.buildModel();
		Job.getJobManager().join("inFusion load job", null);
		System system = built.get(1, TimeUnit.MINUTES);
		display.dispose();
		IFile written = ResourcesPlugin.getWorkspace().getRoot().getProject(system.getName()).getFile("rules.ign");
		List<String> result = new ArrayList<String>(List.of(system.getPage(new HtmlLinkVisitor()),
				new String(written.getContents().readAllBytes())));
		for (Subsystem part : system.getSubsystems()) {
			result.add(part.getName());
		}
		return result;
	}
}
