package com.allenex.memoria.core;

public class Body extends ModelElement {

	private Location location;

	/**
	 * The unknown location until one is set.
	 */
	public Location getLocation() {
		return location == null ? Location.getUnknownLocation() : location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
