/*
 * A function declared in a data abstraction, with its access mode, its annotation instances and
 * flags for abstract, constructor, destructor, final, operator and virtual.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Method extends Function implements IEntityWithLocation {

	private final List<AnnotationInstance> annotationInstances = new ArrayList<AnnotationInstance>();

	private DataAbstraction scope;

	/**
	 * Stored as given. This class does not check its range.
	 */
	private int accessMode;

	private boolean isAbstract, isConstructor, isDestructor, isFinal, isOperator, isVirtual;

	public Method(String name) {
		super(name);
	}

	public DataAbstraction getScope() {
		return scope;
	}

	public void setScope(DataAbstraction scope) {
		this.scope = scope;
	}

	public void addAnnotationInstance(AnnotationInstance annotationInstance) {
		annotationInstances.add(annotationInstance);
	}

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}

	/**
	 * Each flag setter only turns its flag on. No method here turns one off, so a flag stays set
	 * for the life of the object.
	 */
	public void setAbstract() {
		isAbstract = true;
	}

	public boolean isConstructor() {
		return isConstructor;
	}

	public void setConstructor() {
		isConstructor = true;
	}

	public void setDestructor() {
		isDestructor = true;
	}

	public void setFinal() {
		isFinal = true;
	}

	public void setOperator() {
		isOperator = true;
	}

	public void setVirtual() {
		isVirtual = true;
	}
}
