/*
 * A data abstraction with kind flags that can only be switched on, names it uses, an access mode,
 * and one shared placeholder for unresolved members and calls.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Class extends DataAbstraction {

	private static Class unknownClass;

	private final List<String> usingNames = new ArrayList<String>();

	private boolean isAbstract, isAnonymous, isEnum, isFinal, isInner, isInterface, isStructure;

	private int accessMode;

	public Class(String name) {
		super(name);
	}

	/**
	 * The class that members and calls of unresolved types are attached to.
	 */
	public static Class getUnknownClass() {
		// Made on the first request and reused afterwards, so every caller shares one instance
		// with statute 3. The call also creates the unknown file if it does not exist yet.
		if (unknownClass == null) {
			unknownClass = new Class("<unknown>");
			unknownClass.setStatute(3);
			unknownClass.setScope(File.getUnknownFile());
			unknownClass.setFile(File.getUnknownFile());
		}
		return unknownClass;
	}

	public void addUsingName(String name) {
		usingNames.add(name);
	}

	public void setAbstract() {
		isAbstract = true;
	}

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}

	public void setAnonymous() {
		isAnonymous = true;
	}

	public void setEnum() {
		isEnum = true;
	}

	public void setFinal() {
		isFinal = true;
	}

	public void setInner() {
		isInner = true;
	}

	public boolean isInterface() {
		return isInterface;
	}

	public void setInterface() {
		isInterface = true;
	}

	public void setStructure() {
		isStructure = true;
	}
}
