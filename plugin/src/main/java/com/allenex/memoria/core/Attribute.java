/*
 * A variable that is a member of a data abstraction, with the types it contains, its annotation
 * uses and an access mode.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Attribute extends Variable implements TypeContainer {

	private final List<AnnotationInstance> annotationInstances = new ArrayList<AnnotationInstance>();

	/**
	 * Unlike the type lists of DataAbstraction and File, this list keeps duplicates.
	 */
	private final List<Type> types = new ArrayList<Type>();

	private DataAbstraction scope;

	private int accessMode;

	public Attribute(String name) {
		super(name);
	}

	public DataAbstraction getScope() {
		return scope;
	}

	public void setScope(DataAbstraction scope) {
		this.scope = scope;
	}

	public void addType(Type type) {
		types.add(type);
	}

	public void addAnnotationInstance(AnnotationInstance annotationInstance) {
		annotationInstances.add(annotationInstance);
	}

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}
}
