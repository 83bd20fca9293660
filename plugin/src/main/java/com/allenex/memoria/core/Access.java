package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The accesses of one function body to one variable, with the location and mode of each.
 */
public class Access extends ModelElement {

	private final Variable variable;

	private final FunctionBody body;

	private final List<Location> instances = new ArrayList<Location>();

	private final List<Integer> modes = new ArrayList<Integer>();

	public Access(Variable variable, FunctionBody body) {
		this.variable = variable;
		this.body = body;
	}

	public Variable getVariable() {
		return variable;
	}

	public FunctionBody getBody() {
		return body;
	}

	public void addInstance(Location location, int mode) {
		instances.add(location);
		modes.add(mode);
	}

	public List<Location> getInstances() {
		return instances;
	}
}
