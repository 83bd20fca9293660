/*
 * A named annotation property that holds the annotation it belongs to and its type.
 */
package com.allenex.memoria.core;

public class AnnotationProperty extends NamedModelElement {

	private Annotation scope;

	private Type type;

	public AnnotationProperty(String name) {
		super(name);
	}

	public void setScope(Annotation scope) {
		this.scope = scope;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
