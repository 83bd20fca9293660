package com.allenex.memoria.importer.jdt.visitors;

import org.eclipse.jdt.core.IJavaElement;

/**
 * Turns a Java element into model elements.
 */
public interface IVisitor {

	void visit(IJavaElement element);
}
