/*
 * Adds a name, a source location and the range of the name to a model element. toString returns
 * the name, which may be null.
 */
package com.allenex.memoria.core;

public class NamedModelElement extends ModelElement {

	private String name;

	private Location location;

	private NameRange nameRange;

	public NamedModelElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The unknown location until one is set.
	 */
	public Location getLocation() {
		// Falls back to the shared unknown location when none is set, or after setLocation(null),
		// so this never returns null.
		return location == null ? Location.getUnknownLocation() : location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setNameRange(NameRange nameRange) {
		this.nameRange = nameRange;
	}

	@Override
	public String toString() {
		return name;
	}
}
