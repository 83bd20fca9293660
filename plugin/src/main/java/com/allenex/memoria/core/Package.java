/*
 * A named group of files inside a subsystem. Each instance gets a number from a static counter
 * when it is constructed.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Package extends NamedModelElement {

	private static Package unknownPackage;

	private static int lastID;

	/**
	 * Numbers start at 1 and rise by one for each Package made, the unknown package included.
	 * getElementID returns the number boxed as an Integer.
	 */
	private final int elementID = ++lastID;

	private final List<File> files = new ArrayList<File>();

	private Subsystem subsystem;

	public Package(String name) {
		super(name);
	}

	public static Package getUnknownPackage() {
		if (unknownPackage == null) {
			unknownPackage = new Package("<unknown>");
			// Statute 3 marks the shared unknown package as unknown.
			unknownPackage.setStatute(3);
		}
		return unknownPackage;
	}

	public Object getElementID() {
		return elementID;
	}

	public void addFile(File file) {
		if (!files.contains(file)) {
			files.add(file);
		}
	}

	public List<File> getFiles() {
		return files;
	}

	public Subsystem getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(Subsystem subsystem) {
		this.subsystem = subsystem;
	}
}
