package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;

/**
 * The Java wizard's configuration page; the page after it must be the subsystems page.
 */
public class SelectJavaConfigurationPage extends SelectConfigurationPage {

	public void createNewConfiguration() {
		setPageComplete(true);
		populateNextPages(null);
		getContainer().showPage(getNextPage());
	}

	public void populateNextPages(String configurationFile) {
		((SubsystemsPage) getNextPage()).handleDir(((SourceWizard) getWizard()).getSourcePath(), configurationFile);
	}
}
