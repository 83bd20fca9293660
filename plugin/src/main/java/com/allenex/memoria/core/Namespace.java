/*
 * A named scope that gathers classes, global functions and global variables into one mixed member
 * list, and can point to a parent namespace.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Namespace extends NamedModelElement {

	private final List<ModelElement> members = new ArrayList<ModelElement>();

	private Object packageID;

	private Namespace parentNamespace;

	public Namespace(String name) {
		super(name);
	}

	/**
	 * A Java namespace, kept with the id of its package.
	 */
	public Namespace(Object packageID, String name) {
		super(name);
		this.packageID = packageID;
	}

	public void setParentNamespace(Namespace parentNamespace) {
		this.parentNamespace = parentNamespace;
	}

	public void addClass(DataAbstraction dataAbstraction) {
		// Members are appended without a duplicate check, unlike the lists of Module.
		members.add(dataAbstraction);
	}

	public void addGlobalFunction(GlobalFunction function) {
		members.add(function);
	}

	public void addGlobalVariable(GlobalVariable variable) {
		members.add(variable);
	}
}
