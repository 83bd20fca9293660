/*
 * The contract for building a system model from a source folder. The headless cpp-model run calls
 * it with null subsystem configuration and cache path, an optional ignore rules stream and a
 * console progress increment.
 */
package com.allenex.infusion.metamodel;

import com.allenex.memoria.core.System;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.InputStream;

/**
 * Builds the model of a source folder.
 */
public interface IModelBuilder {

	System buildModel(Languages language, SubsystemConfiguration subsystemConfiguration, String path,
			String cachePath, String additionalClassPath, InputStream ignoreRules, IProgressIncrement monitor)
			throws Exception;

	IProgressIncrement getProgressIncrement();
}
