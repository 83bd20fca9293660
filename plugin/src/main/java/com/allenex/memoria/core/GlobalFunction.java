/*
 * A function declared outside any class, whose scope is the module of its file. getScope returns
 * null until setScope is called.
 */
package com.allenex.memoria.core;

public class GlobalFunction extends Function {

	private Module scope;

	public GlobalFunction(String name) {
		super(name);
	}

	public Module getScope() {
		return scope;
	}

	public void setScope(Module scope) {
		this.scope = scope;
	}
}
