/*
 * Groups packages under a system, keeping them free of duplicates in insertion order.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

public class Subsystem extends NamedModelElement {

	private static Subsystem unknownSubsystem;

	private final List<Package> packages = new ArrayList<Package>();

	private System system;

	public Subsystem(String name) {
		super(name);
	}

	public static Subsystem getUnknownSubsystem() {
		// Made on first use and reused. Unlike the unknown package, its statute is left at the
		// default of zero.
		if (unknownSubsystem == null) {
			unknownSubsystem = new Subsystem("<unknown>");
		}
		return unknownSubsystem;
	}

	public void addPackage(Package aPackage) {
		if (!packages.contains(aPackage)) {
			packages.add(aPackage);
		}
	}

	public List<Package> getPackages() {
		return packages;
	}

	public void setSystem(System system) {
		this.system = system;
	}
}
