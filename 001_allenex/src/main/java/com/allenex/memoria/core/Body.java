package com.allenex.memoria.core;

public class Body extends ModelElement {

	private Location location;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
