/*
 * Runs the C++ model build from a headless process. compute forwards its arguments to one
 * LightweightCAndCPPModelCreator kept for this object's lifetime, with the language fixed to C++,
 * and maps any exception to ERROR. addListener attaches listeners to that same creator.
 */
package com.allenex.infusion.batch;

import com.allenex.infusion.gui.LightweightCAndCPPModelCreator;
import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.loadlistener.Status;
import com.allenex.infusion.plugins.util.ILinkVisitorProvider;
import com.allenex.infusion.util.IBatchModelBuilder;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Used to call the model builder from the headless application (like a batch job, for example).
 */
public class CPPBatchModelBuilder implements IBatchModelBuilder {
	
	private LightweightCAndCPPModelCreator modelCreator= new LightweightCAndCPPModelCreator();

	public Status compute(String projectName, String sourcePath, String outputPath,
			SubsystemConfiguration subsystemConfiguration, InputStream ignorerules, String includes,
			ArrayList<String> macros, ILinkVisitorProvider linkVisitorProvider) {
		try
		{
		// The language is fixed to C++, and the fifth argument is always null here.
		modelCreator.parseCodeAndBuildModel(projectName, subsystemConfiguration, Languages.TYPE_CPP, sourcePath, null, ignorerules, includes, macros, linkVisitorProvider);
		}catch(Exception e)
		{
			e.printStackTrace();
			// Exceptions are printed and reported as ERROR, not rethrown; Errors pass through
			// uncaught.
			return Status.ERROR;
		}
		// OK only says the call returned without throwing.
		return Status.OK;
	}

	public void addListener(ILoadProjectListener listener) {
		modelCreator.addListener(listener);
	}
}
