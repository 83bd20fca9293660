/*
 * A MemoriaModelBuilder that keeps the C/C++ build settings given at construction. loadModel uses
 * them to mark the project as MEMORIA, load plugins for the application type and build the system
 * with a ModelBuilderWithProgressBar.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.metamodel.MemoriaModelBuilder;
import com.allenex.infusion.util.PluginLoader;
import com.allenex.memoria.importer.cdt.ModelBuilderWithProgressBar;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.metamodel.ProjectType;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.InputStream;
import java.util.List;

public class CDTModelBuilderExtension extends MemoriaModelBuilder{
	private String path;
	private String additionalClassPath;
	private final SubsystemConfiguration subsystemConfiguration;
	private final List<String> macros;
	private final InputStream ignorerules; 
	private final String projectName;
	private final Languages language;
	private final Loader.ApplicationType applicationType;

	/**
	 * path, cachePath and progress also go to the superclass constructor; additionalClassPath
	 * receives the additional include folders from CAndCPPModelCreator.
	 */
	public CDTModelBuilderExtension(String projectName, Languages language, SubsystemConfiguration subsystemConfiguration, Loader.ApplicationType applicationType,String path, String cachePath, String additionalClassPath, List<String> macros, InputStream ignorerules, IProgressIncrement progress) {
		super(path, cachePath, progress);
		this.projectName = projectName;
		this.language = language;
		this.subsystemConfiguration = subsystemConfiguration;
		this.applicationType = applicationType;
		this.path= path;
		this.additionalClassPath= additionalClassPath;
		this.macros = macros;
		this.ignorerules = ignorerules;
	}
	
	@Override
	public void buildModel() throws Exception {
		// Only delegates to MemoriaModelBuilder.
		super.buildModel();
	}
	
	public void loadModel() throws Exception{
		MetaModel.instance().setProjectType(ProjectType.MEMORIA);
		PluginLoader.loadPlugins(applicationType);
		// cachePath and progressObserver are inherited fields. The result goes into the inherited
		// currentSystem, which CAndCPPModelCreator reads through getCurrentSystem after
		// MetaModel.createFrom.
		currentSystem= new ModelBuilderWithProgressBar().buildModel(projectName, language, subsystemConfiguration, path, cachePath, additionalClassPath, macros, ignorerules, progressObserver);
	}
}
