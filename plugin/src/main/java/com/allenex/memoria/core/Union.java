/*
 * A union type, treated as a data abstraction and adding nothing to it.
 */
package com.allenex.memoria.core;

public class Union extends DataAbstraction {

	public Union(String name) {
		super(name);
	}
}
