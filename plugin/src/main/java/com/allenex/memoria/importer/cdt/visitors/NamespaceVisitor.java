/*
 * Registers a CDT namespace as a memoria Namespace, then sends the namespace's children to the
 * matching visitors in a fixed order. The order is class declarations, classes, methods, structs,
 * struct declarations, typedefs, function declarations, functions, variables, variable
 * declarations and finally nested namespaces. Nested namespaces re-enter this same singleton
 * through accept(), so the recursion follows the namespace tree. The file and AST given to
 * instance() are handed on to every child visitor.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.importer.cdt.ParseLogger;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.INamespace;
import org.eclipse.core.runtime.CoreException;

/*
 * two roles - control building of ICElement model and build up memoria AST model add a static instance
 * method to return static instance
 */
public class NamespaceVisitor implements ICElementVisitor {

	private static NamespaceVisitor instance;

	private File theFile;

	private IASTTranslationUnit astTranslationUnit;

	private static com.allenex.memoria.core.Package thePackage;

	private NamespaceVisitor() {
	}

	/**
	 * Creates the shared instance if needed and drops the AST so a later instance() call must
	 * provide one.
	 */
	public static void clearAST() {
		if (instance == null)
			instance = new NamespaceVisitor();
		instance.astTranslationUnit = null;

	}

	// registers the namespace, linking it to its enclosing namespace if any
	public Namespace addNamespace(INamespace namespace) {
		String name = namespace.getElementName();
		Namespace memoriaNamespace = new Namespace(name);
		// The search starts at the parent so the namespace being added is not taken as its own
		// enclosing namespace.
		ICElement ns = namespace.getParent()
				.getAncestor(ICElement.C_NAMESPACE);
		if (ns != null) {
			// The parent is looked up in the repository only by its simple name, with null as the
			// object, and whatever the repository returns is linked as the parent.
			memoriaNamespace.setParentNamespace(DefaultModelRepository
					.getModelRepository().addNamespace(
							((INamespace) ns).getElementName(), null));
		}
		// The repository's return value is what callers receive, and GlobalVariableVisitor
		// attaches variables to it.
		return DefaultModelRepository.getModelRepository().addNamespace(name,
				memoriaNamespace);

	}

	/**
	 * Builds a qualified name by recursing through the enclosing namespaces. For example, b inside
	 * a gives "a::b".
	 */
	@SuppressWarnings("unused")
	private String getFullName(INamespace namespace) {
		String result = namespace.getElementName();
		ICElement ns = namespace.getParent()
				.getAncestor(ICElement.C_NAMESPACE);
		if (ns != null) {
			result = getFullName((INamespace) ns) + "::" + result;
		}
		return result;
	}

	public boolean visit(ICElement element) throws CoreException {

		try {
			// Any element that is not a namespace does nothing and returns false.
			if (element.getElementType() == ICElement.C_NAMESPACE) {
				INamespace namespace = (INamespace) element;
				addNamespace(namespace);

				// children are visited by CDT element type code
				List<ICElement> children = namespace
						.getChildrenOfType(ICElement.C_CLASS_DECLARATION);
				// Each child type is fetched separately, so the order of these loops decides which
				// kind of element reaches the model first.
				for (ICElement cElement : children)
					cElement.accept(ClassVisitor.instance(theFile,
							astTranslationUnit, theFile));
				children = namespace.getChildrenOfType(ICElement.C_CLASS);
				for (ICElement cElement : children)
					cElement.accept(ClassVisitor.instance(theFile,
							astTranslationUnit, theFile));
				children = namespace
						.getChildrenOfType(ICElement.C_METHOD);
				// Methods get MethodVisitor with null in place of a file, unlike the other child
				// visitors.
				for (ICElement cElement : children)
					cElement.accept(MethodVisitor.instance(null,
							astTranslationUnit));

				children = namespace
						.getChildrenOfType(ICElement.C_STRUCT);
				for (ICElement cElement : children)
					cElement.accept(ClassVisitor.instance(theFile,
							astTranslationUnit, theFile));

				children = namespace
						.getChildrenOfType(ICElement.C_STRUCT_DECLARATION);
				for (ICElement cElement : children)
					cElement.accept(ClassVisitor.instance(theFile,
							astTranslationUnit, theFile));

				children = namespace.getChildrenOfType(ICElement.C_TYPEDEF);
				for (ICElement cElement : children)
					cElement.accept(TypeDefVisitor.instance(theFile,
							astTranslationUnit, theFile));
				// globalFunctions
				List<ICElement> globalFunctions = namespace
						.getChildrenOfType(ICElement.C_FUNCTION_DECLARATION);
				for (ICElement icFunction : globalFunctions) {
					icFunction.accept(GlobalFunctionVisitor.instance(theFile,
							astTranslationUnit));
				}

				globalFunctions = namespace
						.getChildrenOfType(ICElement.C_FUNCTION);
				for (ICElement functionDefinition : globalFunctions) {
					functionDefinition.accept(GlobalFunctionVisitor.instance(
							theFile, astTranslationUnit));
				}

				globalFunctions = namespace
						.getChildrenOfType(ICElement.C_VARIABLE);
				for (ICElement iVariableDeclaration : globalFunctions) {
					iVariableDeclaration.accept(GlobalVariableVisitor.instance(
							theFile, astTranslationUnit));
				}

				globalFunctions = namespace
						.getChildrenOfType(ICElement.C_VARIABLE_DECLARATION);
				for (ICElement iVariableDeclaration : globalFunctions) {
					iVariableDeclaration.accept(GlobalVariableVisitor.instance(
							theFile, astTranslationUnit));
				}

				// Nested namespaces are handled by calling this singleton again, which resets it
				// to the same file and AST before recursing.
				children = namespace.getChildrenOfType(ICElement.C_NAMESPACE);
				for (ICElement cElement : children)
					cElement.accept(NamespaceVisitor.instance(theFile,
							astTranslationUnit));
				// Returning false stops CDT from visiting the children again, because they were
				// dispatched explicitly above.
				return false;

			}
		} catch (CoreException e) {
			// A failure from any child visitor is logged and ends the remaining dispatch for this
			// namespace.
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		return false;
	}

	// this is just a single instance
	public static NamespaceVisitor instance(File theFile,
			IASTTranslationUnit astTranslationUnit) {
		// Lazily creates the single visitor and replaces its file and AST on every call.
		if (instance == null)
			instance = new NamespaceVisitor();
		initialize(theFile, astTranslationUnit);
		return instance;
	}

	private static void initialize(File theFile,
			IASTTranslationUnit astTranslationUnit) {

		instance.theFile = theFile;
		instance.astTranslationUnit = astTranslationUnit;
	}

}
