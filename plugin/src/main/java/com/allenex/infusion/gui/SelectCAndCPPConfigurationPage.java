/*
 * A configuration-selection page for C/C++ projects that, when a new configuration is created,
 * marks itself complete, fills the following pages and moves on to the include page.
 * populateNextPages assumes the wizard order include page, macro page, subsystems page.
 */
package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;

public class SelectCAndCPPConfigurationPage extends SelectConfigurationPage {

    /**
     * Display the include path page 
     */
    public void createNewConfiguration()
    {
      setPageComplete(true);
      populateNextPages(null);
      getContainer().showPage(getWizard().getNextPage(this));
    }
    
    
    public void populateNextPages(String configurationFile)
    {
        IncludeFoldersPage nextPage = (IncludeFoldersPage) getWizard().getNextPage(this);
        // Defaults are refreshed only while this page is current. The subsystems page always gets
        // the source path and file, which is null for a new configuration.
        if (isCurrentPage()) {
            nextPage.update();
        }
    
        CAndCPPSubsystemsPage lastPage = (CAndCPPSubsystemsPage)getWizard().getNextPage(this).getNextPage().getNextPage();
        lastPage.handleDir(((SourceWizard) getWizard()).getSourcePath(), configurationFile);
    }

}
