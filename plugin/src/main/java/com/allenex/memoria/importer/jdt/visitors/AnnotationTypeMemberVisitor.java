/*
 * Walks the AST of a compilation unit to find the annotation type member declaration whose
 * resolved binding points to a given IMethod. Create it with the method, call process, then read
 * getTheMethod, which stays null when nothing matches.
 */
package com.allenex.memoria.importer.jdt.visitors;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;

public class AnnotationTypeMemberVisitor extends ASTVisitor {

	private IMethod searchedMethod;
	private AnnotationTypeMemberDeclaration foundMethod = null;

	public AnnotationTypeMemberVisitor(final IMethod javaElement) {
		this.searchedMethod = javaElement;
	}

	/**
	 * After a match, returning false stops descent into later members. A member whose binding does
	 * not resolve, or whose check throws, is passed over and the walk goes on.
	 */
	@Override
	public boolean visit(final AnnotationTypeMemberDeclaration node) {
		try {
			if (null != foundMethod) {
				return false;
			}
			if (!(node.resolveBinding() instanceof IMethodBinding)) {
				return true;
			}
			if (null != node.resolveBinding()
					&& ((IMethod) node.resolveBinding().getJavaElement())
							.equals(searchedMethod)) {
				foundMethod = node;
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	public void process(final CompilationUnit compilationUnit) {
		compilationUnit.accept(this);
	}

	public AnnotationTypeMemberDeclaration getTheMethod() {
		return foundMethod;
	}

}
