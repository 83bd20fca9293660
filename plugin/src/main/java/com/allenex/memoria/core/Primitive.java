/*
 * A primitive type, kept only by its name as an explicitly defined type.
 */
package com.allenex.memoria.core;

public class Primitive extends ExplicitlyDefinedType {

	public Primitive(String name) {
		super(name);
	}
}
