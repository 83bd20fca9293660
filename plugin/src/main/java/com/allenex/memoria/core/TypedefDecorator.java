package com.allenex.memoria.core;

/**
 * A typedef: a new name for a decorated type.
 */
public class TypedefDecorator extends ExplicitlyDefinedType {

	private Type decoratedType;

	public TypedefDecorator(String name) {
		super(name);
	}

	public TypedefDecorator(Type decoratedType, String name) {
		super(name);
		this.decoratedType = decoratedType;
	}

	public void setDecoratedType(Type decoratedType) {
		this.decoratedType = decoratedType;
	}
}
