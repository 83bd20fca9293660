package com.allenex.metameta.metamodel;

/**
 * The languages a system can be written in.
 */
public enum Languages {
	TYPE_C, TYPE_CPP, TYPE_JAVA
}
