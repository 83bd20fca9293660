package com.allenex.memoria.core;

/**
 * An element that declares types: a file, a data abstraction, a function or an attribute.
 */
public interface TypeContainer {

	void addType(Type type);
}
