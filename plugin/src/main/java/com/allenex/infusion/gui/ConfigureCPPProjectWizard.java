/*
 * Wizard that gathers a C/C++ configuration, include folders, macros and subsystems over four
 * pages and hands them to a CAndCPPModelCreator. buildModel takes from the pages only the settings
 * still null, then starts the build. The build runs as a background job, and listeners added
 * through addListener learn its result.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.rcp.SourceWizard;
import com.allenex.metameta.metamodel.Languages;

public class ConfigureCPPProjectWizard extends SourceWizard {

	private SelectConfigurationPage selectConfigurationPage;
	private IncludeFoldersPage includePaths;
	private MacroPage macroPage;
	private CAndCPPSubsystemsPage defineSubsystems;
	private CAndCPPModelCreator modelCreator =new CAndCPPModelCreator();
	
	public ConfigureCPPProjectWizard() {
		// Pages are added in wizard order; selectConfigurationPage comes first because the include
		// and macro pages are built from it.
	}

	public void addPages(){
		selectConfigurationPage = new SelectCAndCPPConfigurationPage();
		includePaths= new IncludeFoldersPage(selectConfigurationPage);
		macroPage = new MacroPage(selectConfigurationPage);
		defineSubsystems = new CAndCPPSubsystemsPage(this, macroPage);
		addPage(selectConfigurationPage);
		addPage(includePaths);
		addPage(macroPage);
		addPage(defineSubsystems);
		
	}

	@Override
	public void buildModel(){
		// Any subsystemConfiguration, includes or macros already non-null here take precedence
		// over the pages.
		super.buildModel();
		try {			
			if(subsystemConfiguration==null){
				subsystemConfiguration= defineSubsystems.getSubsystemConfiguration();
			}
			if(includes==null)
			{
				includes= includePaths.getIncludePaths();
			}
			if(macros==null)
			{
				macros= macroPage.getMacros();
			}
			
			// This call returns once the build job is scheduled, so the catch below sees only
			// errors raised before scheduling.
			modelCreator.parseCodeAndBuildModel(projectName, subsystemConfiguration, Languages.TYPE_CPP, getSourcePath(), getCachePath(), includes,  macros, selectConfigurationPage.getIgnoreRules(), getLinkVisitorProvider());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The creator drops its listeners after one notification, so they are added again before each
	 * build.
	 */
	public void addListener(ILoadProjectListener listener){
		modelCreator.addListener(listener);
	}

	public boolean performFinish() {
		
			// Finishing does no work; the model is built only through buildModel.
			return true;
	}

	public boolean canFinish() {
		// Finishing requires a non-empty source path.
		if(getSourcePath()!=null && getSourcePath().length()>0){
			return true;
		}
		return false;
	}

}
