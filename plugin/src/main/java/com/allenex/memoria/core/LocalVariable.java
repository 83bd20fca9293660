package com.allenex.memoria.core;

public class LocalVariable extends Variable {

	private Function scope;

	private boolean isExParam;

	public LocalVariable(String name) {
		super(name);
	}

	public void setScope(Function scope) {
		this.scope = scope;
	}

	/**
	 * Marks the variable as the parameter of a catch clause.
	 */
	public void setExParam() {
		isExParam = true;
	}
}
