/*
 * Builds the analysis model for a C or C++ source folder in a background Eclipse job and reports
 * the outcome to registered listeners. parseCodeAndBuildModel first resets global model state and
 * deletes files in the CDT state location. It then schedules a job that creates a
 * CDTModelBuilderExtension and builds the meta model. The job then runs the ignore rules,
 * duplication search, alpha update and design-flaw computation, renders the page and, given a
 * cache path, starts a second job to save the model. The built system is kept in the static field
 * system, which the job, computeDuplications and the completion listener all share.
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

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class CAndCPPModelCreator{
	public static com.allenex.memoria.core.System system; //TODO: make it default access
	
	/**
	 * Set anew by each build job; null until the first one runs.
	 */
	private MemoriaModelBuilder modelBuilder = null;
	/**
	 * The completion handler notifies these listeners and then replaces the list, so each
	 * registration serves one finished build.
	 */
	private List<ILoadProjectListener> listenerList = new ArrayList<ILoadProjectListener>();
	
	public void parseCodeAndBuildModel(final String projectName,
			final SubsystemConfiguration subsystemConfiguration, final Languages language,
			final String source_path, final String cachePath, final String additionalIncludeFolders,
			final List<String> macros, final InputStream ignorerules,
			final ILinkVisitorProvider linkVisitorProvider) throws Exception {

		// Global state from a previous model is reset before the new build starts.
		MetaModel.closeMetaModel();
		ResourceManager.clearLinksMap();
		HtmlPageCleaner.reinitializeThePageCleaner();
		FastQualityModelUtil.clearQualityModels();

		// remove temporary files from the CDT state location
		File projectfolder = new File(CCorePlugin.getDefault().getStateLocation().toOSString());
		File[] listFiles = projectfolder.listFiles();
		// listFiles returns null when the folder is missing or unreadable; only plain files are
		// deleted, and subfolders stay.
		if (listFiles != null) {
			for (File file : listFiles) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		System.gc();
		System.err.println("Building model for source folder " + source_path);

		Job job = new Job("Building analysis model...") {
			@Override
			public boolean belongsTo(Object family) {
				// Places this job in a family, so the job manager can find, join or cancel load
				// jobs by that family object.
				return family.equals("inFusion load job");
			}

			public IStatus run(final IProgressMonitor monitor) {
				try {
					modelBuilder = 
							new CDTModelBuilderExtension(projectName, language, subsystemConfiguration,Loader.ApplicationType.UI_APPLICATION, source_path,
													cachePath, additionalIncludeFolders, macros, ignorerules, new SWTProgressIncrement(monitor));

					MetaModel.createFrom(modelBuilder, source_path);
					CAndCPPModelCreator.system = modelBuilder.getCurrentSystem();
					// A language already set on the loaded system wins; otherwise the requested
					// language is stored on both the system and the meta model.
					if(system.theLanguage == null){
						system.theLanguage= language;
						MetaModel.instance().setLanguage(language);
					}else{
						MetaModel.instance().setLanguage(system.theLanguage);
					}
					
					modelBuilder.registerDictionaries();

					monitor.setTaskName("Applying constraints");
					// The ignore visitors run before the duplication search because their ignored
					// duplication chains are passed into it.
					IgnoreJob ignorejob = new IgnoreJob("");
					ignorejob.runIgnoreVisitors();

					computeDuplications(new SWTProgressIncrement(monitor), ignorejob.getIgnoredDuplicationChains());
					
					updateAlpha(system);
					
					new DesignFlawInAdvanceComputer().computeDesignProblemsInAdvance(system, monitor);

					monitor.setTaskName("Rendering page...");
					SeverityMap.getInstance().updateSeverityMap();
					system.getPage(linkVisitorProvider.getLinkVisitor());

					// save model to dat file by default, after initialization and ignores
					saveToDat(cachePath, monitor);

					monitor.done();
				} catch (OperationCanceledException e) {
					System.out.println("Operation canceled by user request");
					return Status.CANCEL_STATUS;
				} catch (final Throwable e) {
					e.printStackTrace();
					return Status.error("Building the model failed", e);
				}
				return Status.OK_STATUS;
			}

			private void updateAlpha(com.allenex.memoria.core.System system) {
				// Sums LOC over the method group and, next, over the function group.
				double locMethod = (Double) system.getGroup("method group").getProperty("LOC").aggregate("sum").getValue();
				double locGF = (Double) system.getGroup("function group").getProperty("LOC").aggregate("sum").getValue();
				
				// Alpha is the functions' share of code: 300 method lines and 100 function lines
				// give 100 / 400 = 0.25. With no lines at all it falls back to 0.5.
				if(locMethod + locGF != 0){
					Activator.getDefault().getPreferenceStore().setValue("qualityModelAlpha", (locGF / (locMethod + locGF)));
				}else{
					Activator.getDefault().getPreferenceStore().setValue("qualityModelAlpha", 0.5);
				}
				
				// For C the value is overwritten with 1, whatever the ratio.
				if(MetaModel.instance().isC()){
					Activator.getDefault().getPreferenceStore().setValue("qualityModelAlpha", 1);
				}
			}
		};
		job.setPriority(Job.LONG);
		// Marked as user-initiated, so Eclipse may show it in a progress dialog.
		job.setUser(true);
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				for (ILoadProjectListener aListener : listenerList) {
					// CANCEL_STATUS is not OK, so a cancelled build reaches listeners as ERROR.
					// The static system is passed as is: if the build fails before it is set,
					// listeners receive the previous build's system or null.
					if (event.getResult().isOK()) {
						aListener.finished(system, linkVisitorProvider.getLinkVisitor(), com.allenex.infusion.gui.loadlistener.Status.OK);
					} else {
						aListener.finished(system, linkVisitorProvider.getLinkVisitor(), com.allenex.infusion.gui.loadlistener.Status.ERROR);
					}
				}
				// Listeners added after this point wait for the next build's job.
				listenerList = new ArrayList<ILoadProjectListener>();
			}
		});
		job.schedule();
	}



	private void computeDuplications(final IProgressIncrement progressObserver, ArrayList<String> ignoredDuplicationChains) {
		com.allenex.memoria.core.System currentSystem = system;
		GroupEntity functionGroup = currentSystem.getGroup("regular methods").union(currentSystem.getGroup("function group")).union(currentSystem.getGroup("creational methods"));
		// Sized by the number of files, while beginTask below counts the processor's entities.
		IProgressIncrement createdChild = progressObserver.createChild(currentSystem.getGroup("file group").size());
		SuffixTreeProcessor aDudeProcessor = new SuffixTreeProcessor(functionGroup, createdChild);
		createdChild.beginTask("Searching for duplications...", aDudeProcessor.getNumberOfEntities());
		// The same parameters are reused for the test-code pass and for filtering ignored
		// fragments.
		Parameters parameters = new Parameters(20, 2, 3, false);
		aDudeProcessor.setParams(parameters);
		aDudeProcessor.run();
		// Results are attached to the methods before ignoreCodeFragments is applied to those
		// passing the Significant Duplication filter.
		aDudeProcessor.attachResultsToMethods();
		DuplicationUtil.ignoreCodeFragments(ignoredDuplicationChains,
				functionGroup.applyFilter("Significant Duplication"), parameters);

		if(progressObserver != null){
			progressObserver.increment();
		}
		
		
		//test duplications
		functionGroup = currentSystem.getTestGroup("regular methods").union(currentSystem.getTestGroup("function group")).union(currentSystem.getTestGroup("creational methods"));
		// This second pass repeats the same steps over the test groups.
		createdChild = progressObserver.createChild(currentSystem.getTestGroup("file group").size());
		aDudeProcessor = new SuffixTreeProcessor(functionGroup, createdChild);
		createdChild.beginTask("Searching for test duplications...", aDudeProcessor.getNumberOfEntities());
		aDudeProcessor.setParams(parameters);
		aDudeProcessor.run();
		aDudeProcessor.attachResultsToMethods();
		DuplicationUtil.ignoreCodeFragments(ignoredDuplicationChains,
				functionGroup.applyFilter("Significant Duplication"), parameters);

		if(progressObserver != null){
			progressObserver.increment();
		}
	}
	
	private void saveToDat(final String cachePath, final IProgressMonitor monitor) {

		// No save is scheduled when cachePath is null or empty.
		if (cachePath != null && cachePath.length() > 0) {
			// Runs as a separate job named after the cache path, so the build job finishes without
			// waiting for the save.
			Job saveToDat = new Job(cachePath) {
				protected IStatus run(IProgressMonitor monitor) {
					if (cachePath != null) {
						String resultPath = cachePath;
						if (!resultPath.endsWith(".result")) {
							resultPath += ".result";
						}

						monitor.setTaskName("Saving model to " + cachePath + " ...");
						new ModelUtil().createDat(cachePath, false);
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

	/**
	 * Returns the text after the last File.separator. On Unix "/src/app" gives "app", a path with
	 * no separator is returned whole, and "/src/" gives an empty string.
	 */
	private String projectName(String source_path) {
		int index = source_path.lastIndexOf(File.separator);
		if (index < 0) {
			return source_path;
		}
		return source_path.substring(index + 1);
	}
}
