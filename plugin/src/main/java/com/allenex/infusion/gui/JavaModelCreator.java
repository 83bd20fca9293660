/*
 * Builds the analysis model for a Java source folder in a background Eclipse job and reports the
 * result to registered listeners. parseCodeAndBuildModel resets global state (metamodel, link map,
 * page cleaner, quality models), then schedules a job that creates the metamodel through
 * JDTModelBuilderExtension and fixes the language. The job then finds code duplications in
 * production and test methods, runs the ignore visitors, precomputes design flaws and renders the
 * system page. A second job saves the model. The built system is kept in the public system field,
 * which the job-change listener hands to each listener with OK or ERROR; a listener added after
 * the job ends is not told.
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
import com.allenex.infusion.plugins.util.FastQualityModelUtil;
import com.allenex.infusion.plugins.util.ILinkVisitorProvider;
import com.allenex.infusion.plugins.util.SeverityMap;
import com.allenex.infusion.util.ModelUtil;
import com.allenex.memoria.utils.HtmlPageCleaner;
import com.allenex.metameta.abstractions.entities.GroupEntity;
import com.allenex.metameta.abstractions.managers.ResourceManager;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.progress.SWTProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class JavaModelCreator {

	/**
	 * Set by the background job; it is null from the start of a build until the builder returns,
	 * so listeners of an early failure receive null.
	 */
	public com.allenex.memoria.core.System system;

	private MemoriaModelBuilder modelBuilder = null;

	private List<ILoadProjectListener> listenerList = new ArrayList<ILoadProjectListener>();

	public void parseCodeAndBuildModel(final SubsystemConfiguration subsystemConfiguration, final String source_path,
			final String cachePath, InputStream ignoreRules, final ILinkVisitorProvider linkVisitorProvider)
			throws Exception {
		// The log file is named after the last path segment and is created relative to the working
		// directory; createNewFile leaves an existing file untouched.
		String log_file = projectName(source_path) + "_log.txt";
		File err = new File(log_file);
		err.createNewFile();
		// Static state from a previous load is cleared before the job is scheduled, so the new
		// build does not mix with it.
		MetaModel.closeMetaModel();
		ResourceManager.clearLinksMap();
		HtmlPageCleaner.reinitializeThePageCleaner();
		FastQualityModelUtil.clearQualityModels();
		java.lang.System.gc();
		system = null;
		java.lang.System.err.println("Building model for source folder " + source_path);

		Job job = new Job("Building analysis model...") {
			// Joining the "inFusion load job" family lets job-manager calls made for that family,
			// such as cancel or join, reach this job.
			public boolean belongsTo(Object family) {
				return family.equals("inFusion load job");
			}

			public IStatus run(final IProgressMonitor monitor) {
				try {
					modelBuilder = new JDTModelBuilderExtension(subsystemConfiguration,
							Loader.ApplicationType.UI_APPLICATION, source_path, cachePath, ignoreRules,
							new SWTProgressIncrement(monitor));
					MetaModel.createFrom(modelBuilder, source_path);
					system = modelBuilder.getCurrentSystem();

					// A system with no recorded language is treated as Java, and in both branches
					// the metamodel language is set to match the system.
					if (system.theLanguage == null) {
						system.theLanguage = Languages.TYPE_JAVA;
						MetaModel.instance().setLanguage(Languages.TYPE_JAVA);
					} else
						MetaModel.instance().setLanguage(system.theLanguage);
					modelBuilder.registerDictionaries();
					// computeDuplications reads the system field instead of taking a parameter, so
					// it must run after the field is assigned above.
					computeDuplications(new SWTProgressIncrement(monitor));

					monitor.setTaskName("Checking for design flaws. This may take a few minutes depending on the size of your system...");
					Activator.getDefault().getPreferenceStore().setValue("qualityModelAlpha", 0.0);

					final IgnoreJob ignoreJob = new IgnoreJob("");
					ignoreJob.runIgnoreVisitors();

					new DesignFlawInAdvanceComputer().computeDesignProblemsInAdvance(system, monitor);

					monitor.setTaskName("Rendering page...");
					SeverityMap.getInstance().updateSeverityMap();
					system.getPage(linkVisitorProvider.getLinkVisitor());

					// Saving runs as its own job, so this job can report OK before the result file
					// exists.
					saveToDat(cachePath, monitor);

					monitor.done();
				} catch (OperationCanceledException e) {
					java.lang.System.out.println("Operation canceled by user request");
					return Status.CANCEL_STATUS;
				} catch (Throwable t) {
					t.printStackTrace();
					return Status.error("Building the model failed", t);
				}
				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.LONG);
		// A user job is shown to the user with its progress while it runs.
		job.setUser(true);

		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				for (ILoadProjectListener aListener : listenerList) {
					// Any non-OK result, cancellation included, is reported as ERROR; the link
					// visitor is fetched again for each listener.
					if (event.getResult().isOK())
						aListener.finished(system, linkVisitorProvider.getLinkVisitor(),
								com.allenex.infusion.gui.loadlistener.Status.OK);
					else
						aListener.finished(system, linkVisitorProvider.getLinkVisitor(),
								com.allenex.infusion.gui.loadlistener.Status.ERROR);
				}
			}
		});

		job.schedule();
	}

	private void computeDuplications(IProgressIncrement progressObserver) {
		com.allenex.memoria.core.System currentSystem = system;
		GroupEntity functionGroup = currentSystem.getGroup("regular methods")
				.union(currentSystem.getGroup("function group")).union(currentSystem.getGroup("creational methods"));

		// The progress child is sized by the number of files, while its task length is the
		// processor's entity count.
		IProgressIncrement createdChild = progressObserver.createChild(currentSystem.getGroup("file group").size());

		List<String> ignoreList = null;
		SuffixTreeProcessor aDudeProcessor = new SuffixTreeProcessor(functionGroup, createdChild);
		createdChild.beginTask("Searching for duplications...", aDudeProcessor.getNumberOfEntities());

		// The same Parameters object is reused for the test pass, so both searches use identical
		// settings.
		Parameters parameters = new Parameters(20, 2, 3, false);
		aDudeProcessor.setParams(parameters);
		aDudeProcessor.run();
		aDudeProcessor.attachResultsToMethods();

		DuplicationUtil.ignoreCodeFragments(ignoreList, functionGroup.applyFilter("Significant Duplication"), parameters);

		if (progressObserver != null)
			progressObserver.increment();

		// The second pass repeats the search over the test-code groups with a fresh processor and
		// progress child.
		functionGroup = currentSystem.getTestGroup("regular methods").union(currentSystem.getTestGroup("function group"))
				.union(currentSystem.getTestGroup("creational methods"));
		createdChild = progressObserver.createChild(currentSystem.getTestGroup("file group").size());
		aDudeProcessor = new SuffixTreeProcessor(functionGroup, createdChild);
		createdChild.beginTask("Searching for test duplications...", aDudeProcessor.getNumberOfEntities());

		aDudeProcessor.setParams(parameters);
		aDudeProcessor.run();
		aDudeProcessor.attachResultsToMethods();

		DuplicationUtil.ignoreCodeFragments(ignoreList, functionGroup.applyFilter("Significant Duplication"), parameters);

		if (progressObserver != null)
			progressObserver.increment();
	}

	private void saveToDat(final String cachePath, IProgressMonitor monitor) {
		// No save job is scheduled when cachePath is null.
		if (cachePath != null) {
			Job saveToDat = new Job(cachePath) {
				protected IStatus run(IProgressMonitor monitor) {
					if (cachePath != null) {
						String resultPath = cachePath;
						// "cache/shop" becomes "cache/shop.result", while "cache/shop.result" is
						// kept unchanged.
						if (!resultPath.endsWith(".result"))
							resultPath += ".result";
						monitor.setTaskName("Saving model to " + resultPath + " ...");
						new ModelUtil().createDat(resultPath, false);
					}
					return Status.OK_STATUS;
				}
			};
			saveToDat.schedule();
		}
	}

	public void addListener(ILoadProjectListener listener) {
		listenerList.add(listener);
	}

	private String projectName(String source_path) {
		// With "/" as separator, "/a/b/shop" gives "shop"; a path with no separator is returned
		// whole, and a trailing separator gives "".
		int index = source_path.lastIndexOf(File.separator);
		if (index < 0)
			return source_path;
		else
			return source_path.substring(index + 1);
	}

}
