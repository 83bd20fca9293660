package com.allenex.memoria.importer.jdt.visitors;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * A visitor that finds a field declaration in tree
 */
public class FieldDeclarationVisitor extends ASTVisitor {
	private IField searchedField;
	private VariableDeclarationFragment foundField;

	public FieldDeclarationVisitor(IField searchedField) {
		this.searchedField = searchedField;
	}

	/**
	 * Returns true until the field is found, so initializers are descended into (a field of an
	 * anonymous class in another field's initializer is found too). The cheap name comparison
	 * runs before any binding is resolved.
	 */
	@Override
	public boolean visit(VariableDeclarationFragment node) {

		try {
			// After a match, the remaining fragments are skipped.
			if (foundField != null) {
				// no need to continue the visiting process, we found our
				// field
				return false;
			}

			if (!node.getName().getIdentifier().equals(
					searchedField.getElementName()))
				return true;
			IVariableBinding resolvedBinding = node.resolveBinding();
			if (resolvedBinding == null)
				return true;
			if (!resolvedBinding.isField())
				return true;
			IJavaElement variableElement = resolvedBinding.getJavaElement();
			if (variableElement == null)
				return true;

			if (variableElement.equals(searchedField))
				foundField = node;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Afterwards getSearchedField() is null when no fragment matched.
	 */
	public void process(CompilationUnit node) {
		node.accept(this);
	}

	public VariableDeclarationFragment getSearchedField() {
		return foundField;
	}

}
