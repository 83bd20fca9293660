/*
 * Records one use of an annotation: the annotation type, fixed at construction, property values
 * added one at a time, and the annotated element set afterwards.
 */
package com.allenex.memoria.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An annotation as written on a class, method or attribute, with its property values.
 */
public class AnnotationInstance extends ModelElement {

	private final Annotation annotation;

	/**
	 * Insertion-ordered with one value per property: giving a property again replaces its value
	 * but keeps its place.
	 */
	private final Map<AnnotationProperty, String> values = new LinkedHashMap<AnnotationProperty, String>();

	/**
	 * Null until setAnnotatedElement is called.
	 */
	private NamedModelElement annotatedElement;

	public AnnotationInstance(Annotation annotation) {
		this.annotation = annotation;
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	public void addAnotationProperyValuePair(AnnotationProperty property, String value) {
		values.put(property, value);
	}

	public void setAnnotatedElement(NamedModelElement annotatedElement) {
		this.annotatedElement = annotatedElement;
	}
}
