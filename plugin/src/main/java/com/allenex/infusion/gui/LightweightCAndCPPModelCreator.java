/*
 * Builds an analysis model for a C/C++ source folder in a background Eclipse job and notifies
 * registered listeners when the job ends. Before scheduling, it resets the global meta-model, link
 * map and page cleaner, and deletes plain files in the CDT plugin's state location. The job builds
 * the model through CDTModelBuilderExtension and settles the language. It then runs the ignore
 * visitors, searches for duplications with a suffix tree, stores a quality-model alpha preference,
 * precomputes design problems and severities, and optionally renders a page. The result lives in
 * the static system field, which listeners receive with an OK or ERROR status.
 */
package com.allenex.infusion.gui;

import com.allenex.duplication.DuplicationUtil;
import com.allenex.duplication.Parameters;
import com.allenex.duplication.SuffixTreeProcessor;
import com.allenex.ignore.run.IgnoreJob;
import com.allenex.infusion.Activator;
import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.metamodel.MemoriaModelBuilder;
import com.allenex.infusion.plugins.util.DesignFlawInAdvanceComputer;
import com.allenex.infusion.plugins.util.ILinkVisitorProvider;
import com.allenex.infusion.plugins.util.SeverityMap;
import com.allenex.infusion.util.ConsoleMonitor;
import com.allenex.memoria.core.System;
import com.allenex.memoria.utils.HtmlPageCleaner;
import com.allenex.metameta.abstractions.entities.GroupEntity;
import com.allenex.metameta.abstractions.managers.ResourceManager;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.metameta.utils.links.ILinkVisitor;
import com.allenex.progress.SWTProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class LightweightCAndCPPModelCreator {

	/**
	 * Shared static state: written by the job, then read by computeDuplications and the completion
	 * listener. If the job fails before assigning it, listeners receive whatever an earlier build
	 * left here.
	 */
	public static System system;

	private MemoriaModelBuilder modelBuilder = null;

	private List<ILoadProjectListener> listenerList = new ArrayList<ILoadProjectListener>();

	/**
	 * Returns as soon as the job is scheduled; the built system reaches callers only through the
	 * listeners.
	 */
	public void parseCodeAndBuildModel(final String projectName,
			final SubsystemConfiguration subsystemConfiguration,
			final Languages language, final String source_path,
			final String cachePath, final InputStream ignorefile,

			final String additionalIncludeFolders, final ArrayList<String> macros,

			final ILinkVisitorProvider linkVisitorProvider) throws Exception {

		/* Initialize the meta-model before creating of the project. */
		MetaModel.closeMetaModel();
		ResourceManager.clearLinksMap();
		HtmlPageCleaner.reinitializeThePageCleaner();

		// ----------------------------
		// delete the files left in the CDT state location by previous projects
		File projectfolder = new File(CCorePlugin.getDefault()
				.getStateLocation().toOSString());
		// listFiles returns null when the location is not a readable directory. Subdirectories are
		// kept; only plain files are deleted.
		File[] listFiles = projectfolder.listFiles();
		if (listFiles != null) {
			for (File file : listFiles) {
				if (file.isFile())
					file.delete();
			}
		}
		// ----------------------------
		java.lang.System.gc();

		java.lang.System.err.println("Building model for source folder "
				+ source_path);

		// Job that builds the analysis model.
		Job job = new Job("Building analysis model...") {

			public boolean belongsTo(Object family) {
				// The job's family is only the job itself.
				return family.equals(this);
			}

			public IStatus run(IProgressMonitor monitor) {
				try {
					ConsoleMonitor consoleMonitor = new ConsoleMonitor();

					modelBuilder = new CDTModelBuilderExtension(projectName,
							language, subsystemConfiguration,
							Loader.ApplicationType.UI_APPLICATION, source_path,
							cachePath, additionalIncludeFolders, macros,
							ignorefile, new SWTProgressIncrement(
									consoleMonitor));
	 

					// Create the meta-model for the analyzed system.
					MetaModel.createFrom(modelBuilder, source_path, true);

					// Analyze the current system.
					system = modelBuilder.getCurrentSystem();
					{
						// If the builder recorded no language, the requested one is stored on both
						// the system and the meta-model; otherwise the system's own language wins.
						if (system.theLanguage == null) {
							system.theLanguage = language;
							MetaModel.instance().setLanguage(language);
						}

						else {
							MetaModel.instance().setLanguage(
									system.theLanguage);
						}
					}

					modelBuilder.registerDictionaries();

					// compute ignored chains and duplications before creating
					// page, so that we present significant duplications
					// on the page

					IgnoreJob ignoreJob = new IgnoreJob("");
					// The ignore visitors must run before the duplication search so that their
					// ignored chains can be passed to it.
					ignoreJob.runIgnoreVisitors();

					computeDuplications(new SWTProgressIncrement(monitor),
							ignoreJob.getIgnoredDuplicationChains());
					updateAlpha(system);
					(new DesignFlawInAdvanceComputer())
							.computeDesignProblemsInAdvance(system, monitor);
					SeverityMap.getInstance().updateSeverityMap();
                    
					monitor.setTaskName("Rendering page...");

					SeverityMap.getInstance().updateSeverityMap();
					if (linkVisitorProvider != null)
						system.getPage(linkVisitorProvider.getLinkVisitor());

					consoleMonitor.done();
					monitor.done();
				} catch (OperationCanceledException e) {
					java.lang.System.out
							.println("Operation canceled by user request");
					return Status.CANCEL_STATUS;
				} catch (Throwable e) {
					e.printStackTrace();
					return Status.error("Building the model failed", e);
				}
				return Status.OK_STATUS;
			}

			private void updateAlpha(System system) {
				// Both sums are cast to Double. Example: 3000 method LOC and 1000 function LOC
				// give 1000 / 4000 = 0.25. With no LOC at all, 0.5 is stored, and a C meta-model
				// forces the value to 1 in every case.
				double locMethod = ((Double) system.getGroup("method group")
						.getProperty("LOC").aggregate("sum").getValue())
						.doubleValue();
				double locGF = ((Double) system.getGroup("function group")
						.getProperty("LOC").aggregate("sum").getValue())
						.doubleValue();
				if (locMethod + locGF != 0) {
					Activator.getDefault().getPreferenceStore().setValue(
							"qualityModelAlpha",
							locGF / (locMethod + locGF));
				} else {
					Activator.getDefault().getPreferenceStore().setValue(
							"qualityModelAlpha", 0.5);
				}
				if (MetaModel.instance().isC()) {
					Activator.getDefault().getPreferenceStore().setValue(
							"qualityModelAlpha", 1);
				}
			}
		};

		job.setPriority(Job.LONG);
		// Marking the job as a system job keeps it out of the usual progress views.
		job.setSystem(true);

		// Notify the listeners once the job is done.
		job.addJobChangeListener(new JobChangeAdapter() {
			// Runs whatever the outcome. Each listener gets the same system, and the provider is
			// asked for a link visitor once per notification (or null is passed without a
			// provider).
			public void done(IJobChangeEvent event) {

				ILinkVisitor linkVisitor = null;
				if (linkVisitorProvider != null)
					linkVisitor = linkVisitorProvider.getLinkVisitor();

				for (ILoadProjectListener aListener : listenerList) {
					if (event.getResult().isOK()) {
						aListener.finished(system, linkVisitor,
								com.allenex.infusion.gui.loadlistener.Status.OK);
					} else {
						aListener.finished(system, linkVisitor,
								com.allenex.infusion.gui.loadlistener.Status.ERROR);
					}

				}
			}
		});
		job.schedule();
	}

	private void computeDuplications(IProgressIncrement progressObserver,
			final ArrayList<String> ignoredChains) {
		System currentSystem = system;
		// The duplication search covers the union of regular methods, functions and creational
		// methods.
		GroupEntity functionGroup = currentSystem.getGroup("regular methods")
				.union(currentSystem.getGroup("function group")).union(
						currentSystem.getGroup("creational methods"));

		// The child progress is sized by the number of files, while its task is started with the
		// processor's entity count.
		IProgressIncrement createdChild = progressObserver
				.createChild(currentSystem.getGroup("file group").size());

		SuffixTreeProcessor aDudeProcessor = new SuffixTreeProcessor(
				functionGroup, createdChild);
		createdChild.beginTask("Searching for duplications...",
				aDudeProcessor.getNumberOfEntities());
		Parameters parameters = new Parameters(20, 2, 3, false);
		// The same Parameters object is passed to ignoreCodeFragments below, so filtering uses the
		// settings the search ran with.
		aDudeProcessor.setParams(parameters);

		aDudeProcessor.run();
		aDudeProcessor.attachResultsToMethods();
		// Ignored chains are applied only after results are attached to methods, and only to the
		// methods the "Significant Duplication" filter selects.
		DuplicationUtil.ignoreCodeFragments(ignoredChains, functionGroup
				.applyFilter("Significant Duplication"), parameters);
		if (progressObserver != null)
			progressObserver.increment();
	}

	public void addListener(ILoadProjectListener listener) {
		listenerList.add(listener);
	}

	private String projectName(String source_path) {
		// Example: "/home/x/proj" gives "proj"; a path with no separator is returned whole, and a
		// trailing separator yields "".
		int index = source_path.lastIndexOf(File.separator);
		if (index < 0) {
			return source_path;
		}
		return source_path.substring(index + 1);
	}

}
