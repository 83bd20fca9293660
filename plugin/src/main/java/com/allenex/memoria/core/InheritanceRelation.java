package com.allenex.memoria.core;

/**
 * An inheritance of a class from a base; kind 0, 1 or 2 as the importer maps the base's visibility.
 */
public class InheritanceRelation extends ModelElement {

	private final Class descendant;

	private final DataAbstraction ancestor;

	private final byte kind;

	public InheritanceRelation(Class descendant, DataAbstraction ancestor, byte kind) {
		this.descendant = descendant;
		this.ancestor = ancestor;
		this.kind = kind;
	}
}
