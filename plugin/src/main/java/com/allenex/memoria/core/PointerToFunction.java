package com.allenex.memoria.core;

/**
 * The function a function pointer type points to.
 */
public class PointerToFunction extends Function {

	public PointerToFunction(String name) {
		super(name);
	}
}
