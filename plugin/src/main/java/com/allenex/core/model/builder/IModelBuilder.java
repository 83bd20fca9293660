/*
 * Declares how a project's sources become a System model, how a project's file list is obtained,
 * and which progress tracker a builder reports to.
 */
package com.allenex.core.model.builder;

import com.allenex.core.model.Project;
import com.allenex.memoria.core.System;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.InputStream;
import java.util.List;

/**
 * Builds the model of the sources of a project.
 */
public interface IModelBuilder {

	/**
	 * Declared to throw any Exception, so callers must handle every checked failure.
	 */
	System buildModel(String projectName, SubsystemConfiguration subsystemConfiguration, String projectNature,
			String projectStructure, List<String> fileList, List<String> groupFileList, InputStream rules,
			IProgressIncrement progressIncrement, boolean includeClasspathFiles, boolean deleteExistingInfoInProject)
			throws Exception;

	List<String> extractFileList(Project project);

	IProgressIncrement getProgressIncrement();
}
