/*
 * Carries the subsystem configuration, application type, source path and ignore rules into the JDT
 * load step of the model builder. loadModel marks the metamodel as a MEMORIA project, loads the
 * plugins for the application type, and builds the system with a progress-reporting builder. The
 * result goes into the inherited currentSystem. buildModel only delegates to the superclass.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.metamodel.MemoriaModelBuilder;
import com.allenex.infusion.util.PluginLoader;
import com.allenex.memoria.importer.jdt.ModelBuilderWithProgressBar;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.metamodel.ProjectType;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.InputStream;

public class JDTModelBuilderExtension extends MemoriaModelBuilder {
	private String path;

	private final Loader.ApplicationType applicationType;

	private final SubsystemConfiguration subsystemConfiguration;

	private InputStream ignoreRules;

	public JDTModelBuilderExtension(SubsystemConfiguration subsystemConfiguration,
			Loader.ApplicationType applicationType, String path, String cachePath, InputStream ignoreRules,
			IProgressIncrement progress) {
		super(path, cachePath, progress);
		this.subsystemConfiguration = subsystemConfiguration;
		this.applicationType = applicationType;
		// Kept here as well as passed to the superclass because loadModel reads it.
		this.path = path;
		this.ignoreRules = ignoreRules;
	}

	@Override
	public void buildModel() throws Exception {
		super.buildModel();
	}

	public void loadModel() throws Exception {
		MetaModel.instance().setProjectType(ProjectType.MEMORIA);
		PluginLoader.loadPlugins(applicationType);
		ModelBuilderWithProgressBar modelBuilder = new ModelBuilderWithProgressBar();
		// The last path segment names the system, so "/work/shop" gives "shop"; the progress
		// observer is the one handed to the superclass.
		currentSystem = modelBuilder.buildModel(new java.io.File(path).getName(), subsystemConfiguration, null, path,
				null, null, ignoreRules, progressObserver, false, false);
	}
}
