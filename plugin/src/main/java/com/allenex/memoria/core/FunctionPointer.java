/*
 * A named type linked through setFunctionSide to the PointerToFunction that stands for the
 * function it points to.
 */
package com.allenex.memoria.core;

public class FunctionPointer extends ExplicitlyDefinedType {

	private PointerToFunction functionSide;

	public FunctionPointer(String name) {
		super(name);
	}

	public void setFunctionSide(PointerToFunction functionSide) {
		this.functionSide = functionSide;
	}
}
