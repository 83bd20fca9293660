/*
 * Builds the analysis model synchronously on the calling thread, reporting progress to a console
 * monitor instead of a UI job. It resets global model state, creates the metamodel with an extra
 * true flag, and fixes the language. It then runs the ignore visitors, finds duplications in
 * production methods only while skipping the chains the ignore job returns, and updates the
 * severity map. The result lands in the static system field, shared by all instances. No design
 * flaws are precomputed, no page is rendered and nothing is saved.
 */
package com.allenex.infusion.gui;

import com.allenex.duplication.DuplicationUtil;
import com.allenex.duplication.Parameters;
import com.allenex.duplication.SuffixTreeProcessor;
import com.allenex.ignore.run.IgnoreJob;
import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.loadlistener.Status;
import com.allenex.infusion.metamodel.MemoriaModelBuilder;
import com.allenex.infusion.plugins.util.SeverityMap;
import com.allenex.infusion.util.ConsoleMonitor;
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

import org.eclipse.core.runtime.OperationCanceledException;

public class LightweightJavaModelCreator {

	/**
	 * It is not cleared before a build, so after a failure it still holds the previous model.
	 */
	public static com.allenex.memoria.core.System system;

	private MemoriaModelBuilder modelBuilder = null;

	private List<ILoadProjectListener> listenerList = new ArrayList<ILoadProjectListener>();

	/**
	 * Takes ignoreRules before cachePath, the reverse of JavaModelCreator. Listeners hear only of
	 * success, with a null link visitor; any exception but a cancellation reaches the caller.
	 */
	public void parseCodeAndBuildModel(final SubsystemConfiguration subsystemConfiguration, final String source_path,
			InputStream ignoreRules, String cachePath) throws Exception {

		try {
			MetaModel.closeMetaModel();
			ResourceManager.clearLinksMap();
			HtmlPageCleaner.reinitializeThePageCleaner();
			java.lang.System.gc();
			java.lang.System.err.println("Building model for source folder " + source_path);
			ConsoleMonitor consoleMonitor = new ConsoleMonitor();

			modelBuilder = new JDTModelBuilderExtension(subsystemConfiguration,
					Loader.ApplicationType.UI_APPLICATION, source_path, cachePath, ignoreRules,
					new SWTProgressIncrement(consoleMonitor));
			// The extra true argument is what separates this call from the one in the job-based
			// creator.
			MetaModel.createFrom(modelBuilder, source_path, true);
			LightweightJavaModelCreator.system = modelBuilder.getCurrentSystem();

			if (LightweightJavaModelCreator.system.theLanguage == null) {
				LightweightJavaModelCreator.system.theLanguage = Languages.TYPE_JAVA;
				MetaModel.instance().setLanguage(Languages.TYPE_JAVA);
			} else
				MetaModel.instance().setLanguage(LightweightJavaModelCreator.system.theLanguage);
			modelBuilder.registerDictionaries();

			final IgnoreJob ignoreJob = new IgnoreJob("");
			ignoreJob.runIgnoreVisitors();

			// The ignore visitors run before the duplication search so that their ignored chains
			// can be passed to it.
			computeDuplications(new SWTProgressIncrement(consoleMonitor), ignoreJob.getIgnoredDuplicationChains());

			SeverityMap.getInstance().updateSeverityMap();

			consoleMonitor.done();

			// Listeners are told only after done, and an exception skips them entirely.
			for (ILoadProjectListener aListener : listenerList)
				aListener.finished(LightweightJavaModelCreator.system, null, Status.OK);

		} catch (OperationCanceledException e) {
			// A cancellation is swallowed: the method returns normally and no listener hears of
			// it.
			java.lang.System.out.println("Operation canceled by user request");
		} catch (Throwable t) {
			t.printStackTrace();
			// Precise rethrow lets a Throwable pass under throws Exception, since the try block
			// can only raise Exception subtypes or unchecked throwables.
			throw t;
		}
	}

	private void computeDuplications(IProgressIncrement progressObserver, ArrayList<String> ignoreList) {
		com.allenex.memoria.core.System currentSystem = LightweightJavaModelCreator.system;
		GroupEntity functionGroup = currentSystem.getGroup("regular methods")
				.union(currentSystem.getGroup("function group")).union(currentSystem.getGroup("creational methods"));

		// The progress child is sized by the file count, while its task length is the processor's
		// entity count.
		IProgressIncrement createdChild = progressObserver.createChild(currentSystem.getGroup("file group").size());

		SuffixTreeProcessor aDudeProcessor = new SuffixTreeProcessor(functionGroup, createdChild);
		createdChild.beginTask("Searching for duplications...", aDudeProcessor.getNumberOfEntities());

		// The same settings are used as in the job-based creator, so both find the same
		// duplications.
		Parameters parameters = new Parameters(20, 2, 3, false);
		aDudeProcessor.setParams(parameters);

		aDudeProcessor.run();
		aDudeProcessor.attachResultsToMethods();

		DuplicationUtil.ignoreCodeFragments(ignoreList, functionGroup.applyFilter("Significant Duplication"), parameters);

		if (progressObserver != null)
			progressObserver.increment();
	}

	public void addListener(ILoadProjectListener listener) {
		listenerList.add(listener);
	}

	private String projectName(String source_path) {
		// With "/" as separator, "/a/b/shop" gives "shop"; without any separator the whole path
		// comes back.
		int index = source_path.lastIndexOf(File.separator);
		if (index < 0)
			return source_path;
		else
			return source_path.substring(index + 1);
	}

}
