/*
 * A class with template parameters, kept without duplicates in insertion order, and the instances
 * that use it, kept as appended.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A class template (C++) or generic class (Java).
 */
public class GenericClass extends Class {

	private final ModelElementList templateParameters = new ModelElementList();

	private final List<TemplateInstance> templateInstances = new ArrayList<TemplateInstance>();

	public GenericClass(String name) {
		super(name);
	}

	public void addTemplateParameters(TemplateParameterType parameter) {
		// Duplicates are found by equals over the whole list, so adding the same parameter twice
		// keeps one entry.
		if (!templateParameters.contains(parameter)) {
			templateParameters.add(parameter);
		}
	}

	public ModelElementList getTemplateParameters() {
		return templateParameters;
	}

	/**
	 * Unlike parameters, instances are not checked for duplicates.
	 */
	public void addTemplateInstance(TemplateInstance instance) {
		templateInstances.add(instance);
	}
}
