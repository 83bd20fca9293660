/*
 * Runs the C model build without a user interface. compute hands its arguments to a single
 * LightweightCAndCPPModelCreator kept for this object's lifetime, fixing the language to C, and
 * turns any exception into an ERROR status. addListener registers listeners on that same creator.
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
 * Use this class to call the analyses headless, from an automated process
 */
public class CBatchModelBuilder implements IBatchModelBuilder{
	
	private LightweightCAndCPPModelCreator modelCreator= new LightweightCAndCPPModelCreator();

	public Status compute(String projectName, String sourcePath, String outputPath,
			SubsystemConfiguration subsystemConfiguration, InputStream ignorerules, String includes,
			ArrayList<String> macros, ILinkVisitorProvider linkVisitorProvider) {
		try
		{
		// The language is fixed to C, and the fifth argument is always null here.
		modelCreator.parseCodeAndBuildModel(projectName, subsystemConfiguration, Languages.TYPE_C, sourcePath, null, ignorerules, includes, macros, linkVisitorProvider);
		}catch(Exception e)
		{
			e.printStackTrace();
			// Exceptions are printed and reported as ERROR instead of being rethrown; Errors are
			// not caught by this clause.
			return Status.ERROR;
		}
		// OK means only that the call returned without throwing.
		return Status.OK;
	}

	public void addListener(ILoadProjectListener listener) {
		modelCreator.addListener(listener);
	}

}
