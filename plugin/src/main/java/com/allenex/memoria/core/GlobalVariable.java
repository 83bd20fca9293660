/*
 * A variable declared outside any class, linked to the module of its file and, separately, to a
 * namespace. Both stay null until set.
 */
package com.allenex.memoria.core;

public class GlobalVariable extends Variable {

	private Module scope;

	private Namespace namespace;

	public GlobalVariable(String name) {
		super(name);
	}

	public void setScope(Module scope) {
		this.scope = scope;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}
}
