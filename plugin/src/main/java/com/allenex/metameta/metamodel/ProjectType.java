/*
 * The kinds of project a model can come from; MEMORIA is the only one.
 */
package com.allenex.metameta.metamodel;

public enum ProjectType {
	MEMORIA
}
