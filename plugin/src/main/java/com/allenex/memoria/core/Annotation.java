package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java annotation type and its properties.
 */
public class Annotation extends DataAbstraction {

	private final List<AnnotationProperty> properties = new ArrayList<AnnotationProperty>();

	public Annotation(String name) {
		super(name);
	}

	/**
	 * The property of this name, added when the annotation does not have it yet.
	 */
	public AnnotationProperty addAnnotationProperty(String name) {
		for (AnnotationProperty property : properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		AnnotationProperty property = new AnnotationProperty(name);
		property.setScope(this);
		properties.add(property);
		return property;
	}
}
