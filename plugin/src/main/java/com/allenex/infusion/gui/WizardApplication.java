package com.allenex.infusion.gui;

import com.allenex.infusion.gui.loadlistener.Status;
import com.allenex.infusion.gui.rcp.SourceWizard;
import com.allenex.memoria.core.System;
import com.allenex.metameta.utils.links.HtmlLinkVisitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

/**
 * The wizard start: opens the C, C++ or Java wizard, builds the model after Finish and prints the
 * system's result page. Arguments: c|cpp|java
 */
public class WizardApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		String language = Platform.getApplicationArgs()[0];
		Display display = new Display();
		SourceWizard wizard = language.equals("c") ? new ConfigureCProjectWizard()
				: language.equals("cpp") ? new ConfigureCPPProjectWizard() : new ConfigureJavaProjectWizard();
		CompletableFuture<System> built = new CompletableFuture<System>();
		wizard.addListener((system, linkVisitor, status) -> built.complete(status == Status.OK ? system : null));
		boolean finished = new WizardDialog(null, wizard).open() == Window.OK;
		if (finished) {
			wizard.buildModel();
			// The creators build in a job of this family; a failure before it leaves none to wait for.
			Job.getJobManager().join("inFusion load job", null);
		}
		display.dispose();
		System system = finished ? built.completeOnTimeout(null, 1, TimeUnit.MINUTES).get() : null;
		if (system == null) {
			java.lang.System.err.println(finished ? "The analysis failed." : "Cancelled.");
			return Integer.valueOf(1);
		}
		java.lang.System.out.print(system.getPage(new HtmlLinkVisitor()));
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}
}
