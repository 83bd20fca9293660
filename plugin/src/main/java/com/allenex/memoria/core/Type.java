package com.allenex.memoria.core;

/**
 * What a variable, a function result or a typedef can have as its type.
 */
public interface Type {
}
