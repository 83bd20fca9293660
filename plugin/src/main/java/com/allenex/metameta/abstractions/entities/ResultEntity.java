/*
 * Holds one untyped result value, such as the Double that a PropertyGroup sum yields.
 */
package com.allenex.metameta.abstractions.entities;

public class ResultEntity {

	private final Object value;

	public ResultEntity(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
