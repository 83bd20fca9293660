package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A use of a generic class with type arguments, e.g. List<String>.
 */
public class TemplateInstance extends DataAbstraction {

	private final GenericClass genericClass;

	private final List<Type> typeInstantiations = new ArrayList<Type>();

	public TemplateInstance(GenericClass genericClass, String name) {
		super(name);
		this.genericClass = genericClass;
	}

	public void addTypeInstantiation(Type type) {
		typeInstantiations.add(type);
	}
}
