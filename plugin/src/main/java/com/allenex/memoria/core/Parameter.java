/*
 * A function parameter, linked through setScope to the function that declares it.
 */
package com.allenex.memoria.core;

public class Parameter extends Variable {

	private Function scope;

	public Parameter(String name) {
		super(name);
	}

	public void setScope(Function scope) {
		this.scope = scope;
	}
}
