/*
 * Searches an AST for the declaration of one given IMethod by resolving each method declaration's
 * binding to its Java element and comparing that element with the target. Once a match is stored,
 * later declarations are not descended into, and getTheMethod returns null if nothing matched.
 */
package com.allenex.memoria.importer.jdt.visitors;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * A visitor which finds a specific method Declaration within an AST
 * 
 */
public class MethodDeclarationVisitor extends ASTVisitor {
	private IMethod searchedMethod;
	private MethodDeclaration foundMethod = null;

	public MethodDeclarationVisitor(IMethod searchedMethod) {
		this.searchedMethod = searchedMethod;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		try {
			if (foundMethod != null) {
				// no need to continue the visiting process, we found our
				// method
				return false;
			}

			// An unresolved binding already fails this test, so it returns here before the later
			// null check.
			if (!(node.resolveBinding() instanceof IMethodBinding))
				return true;

			IMethodBinding resolvedBinding = node
					.resolveBinding();
			if (resolvedBinding == null)
				return true;

			IMethod methodElement = (IMethod) resolvedBinding.getJavaElement();
			if (methodElement == null)
				return true;

			// Returning false on a match also skips the matched method's body, so declarations
			// nested inside it are never examined.
			if (methodElement.equals(this.searchedMethod)) {
				foundMethod = node;
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void process(CompilationUnit node) {
		node.accept(this);
	}

	public MethodDeclaration getTheMethod() {
		return foundMethod;
	}

}
