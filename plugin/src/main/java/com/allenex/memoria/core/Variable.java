/*
 * A named variable with a type, final and static flags, and the accesses made to it, which are
 * kept free of duplicates in insertion order.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Variable extends NamedModelElement {

	private final List<Access> accesses = new ArrayList<Access>();

	private Type type;

	private boolean isFinal, isStatic;

	public Variable(String name) {
		super(name);
	}

	public void addAccess(Access access) {
		if (!accesses.contains(access)) {
			accesses.add(access);
		}
	}

	public List<Access> getAccesses() {
		return accesses;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Both flags can only be turned on, never off.
	 */
	public void setFinal() {
		isFinal = true;
	}

	public void setStatic() {
		isStatic = true;
	}
}
