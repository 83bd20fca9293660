package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls of one function body to one function, with the location of each.
 */
public class Call extends ModelElement {

	private final Function callee;

	private final FunctionBody caller;

	private final List<Location> instances = new ArrayList<Location>();

	public Call(Function callee, FunctionBody caller) {
		this.callee = callee;
		this.caller = caller;
	}

	public Function getCallee() {
		return callee;
	}

	public FunctionBody getCaller() {
		return caller;
	}

	public void addInstance(Location location) {
		instances.add(location);
	}

	public List<Location> getInstances() {
		return instances;
	}
}
