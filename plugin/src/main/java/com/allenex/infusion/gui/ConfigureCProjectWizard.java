/*
 * A C-project wizard that chains four pages (configuration selection, include folders, macros,
 * subsystems) and builds the analysis model from their values. buildModel fills in any subsystem
 * configuration, include or macro value not already set, then hands everything to the model
 * creator with language C. Finishing needs only a non-empty source path, and listeners added here
 * are passed on to the model creator.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.rcp.SourceWizard;
import com.allenex.metameta.metamodel.Languages;

public class ConfigureCProjectWizard extends SourceWizard {

	private SelectConfigurationPage selectConfigurationPage;

	private IncludeFoldersPage includePaths;

	private MacroPage macroPage;

	private CAndCPPSubsystemsPage defineSubsystems;

	private CAndCPPModelCreator modelCreator = new CAndCPPModelCreator();

	public ConfigureCProjectWizard() {
	}

	public void addPages() {
		selectConfigurationPage = new SelectCAndCPPConfigurationPage();
		includePaths = new IncludeFoldersPage(selectConfigurationPage);
		macroPage = new MacroPage(selectConfigurationPage);
		// The include and macro pages take the selection page so they can pull defaults from it.
		// The addPage order sets the next-page chain that these pages later cast against.
		defineSubsystems = new CAndCPPSubsystemsPage(this, macroPage);

		addPage(selectConfigurationPage);
		addPage(includePaths);
		addPage(macroPage);
		addPage(defineSubsystems);
	}

	
	public void buildModel() {
		super.buildModel();

		try {
			// Values already held by the inherited fields take precedence; a page is consulted
			// only when its field is null.
			if (subsystemConfiguration == null) {
				subsystemConfiguration = defineSubsystems
						.getSubsystemConfiguration();
			}
			if (includes==null) {
				includes = includePaths.getIncludePaths();
			}
			if (macros==null) {
				macros = macroPage.getMacros();
			}
			modelCreator.parseCodeAndBuildModel(projectName,
					subsystemConfiguration, Languages.TYPE_C, 
					getSourcePath(), getCachePath(), includes ,macros,
					selectConfigurationPage
							.getIgnoreRules(), getLinkVisitorProvider());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addListener(ILoadProjectListener listener) {
		modelCreator.addListener(listener);
	}
	
	@Override
	public boolean performFinish() {
		return true;
	}

	@Override
	public boolean canFinish() {
		if (getSourcePath()==null || getSourcePath().length()<=0) {
			return false;
		}
		return true;
	}

}
