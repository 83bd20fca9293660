/*
 * A type parameter of a generic class, collecting every type it is instantiated with, duplicates
 * included.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class TemplateParameterType extends DataAbstraction {

	private final List<Type> instantiationTypes = new ArrayList<Type>();

	public TemplateParameterType(String name) {
		super(name);
	}

	public void addInstantiationType(Type type) {
		instantiationTypes.add(type);
	}
}
