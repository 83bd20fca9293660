/*
 * Declares a builder that runs the analyses of a source folder without a user interface and
 * reports its progress to load listeners.
 */
package com.allenex.infusion.util;

import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.loadlistener.Status;
import com.allenex.infusion.plugins.util.ILinkVisitorProvider;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Runs the analyses of a source folder headless.
 */
public interface IBatchModelBuilder {

	/**
	 * Returns a Status for the run over the source path, with output written under outputPath.
	 */
	Status compute(String projectName, String sourcePath, String outputPath,
			SubsystemConfiguration subsystemConfiguration, InputStream ignorerules, String includes,
			ArrayList<String> macros, ILinkVisitorProvider linkVisitorProvider);

	void addListener(ILoadProjectListener listener);
}
