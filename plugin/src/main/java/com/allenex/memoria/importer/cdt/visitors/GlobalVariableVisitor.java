/*
 * Turns CDT variable elements into memoria GlobalVariable objects held in the shared model
 * repository. A C_VARIABLE element is recorded in full: location, name range, static and const
 * flags, enclosing namespace, type, the current file's module and an icon. A
 * C_VARIABLE_DECLARATION is only recorded if the CDT index finds no definition for it anywhere,
 * and it is then placed in the unknown file's module. Both paths use the file and AST set by the
 * last instance() call, so instance() must come before accept() for each file.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GlobalVariable;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import java.util.logging.Level;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeSelector;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.INamespace;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IVariableDeclaration;
import org.eclipse.core.runtime.CoreException;

public class GlobalVariableVisitor implements ICElementVisitor {
	/**
	 * One visitor object is shared by every caller, so theFile and astTranslationUnit always hold
	 * the values from the most recent instance() call.
	 */
	private static GlobalVariableVisitor instance;
	private File theFile;
	private IASTTranslationUnit astTranslationUnit;

	private GlobalVariableVisitor() {
	}

	/**
	 * Creates the shared instance if needed so a later instance() call can still set it up. With
	 * the AST set to null, findType returns the unknown class until instance() supplies a new AST.
	 */
	public static void clearAST() {
		if (instance == null)
			instance = new GlobalVariableVisitor();
		instance.astTranslationUnit = null;
	}

	/**
	 * Returning false stops CDT from descending into the element's children. Elements of any other
	 * type are ignored.
	 */
	public boolean visit(ICElement element) throws CoreException {
		if (element.getElementType() == ICElement.C_VARIABLE) {
			handleDefinition((IVariableDeclaration) element);
		} else if (element.getElementType() == ICElement.C_VARIABLE_DECLARATION) {
			handleDeclaration((IVariableDeclaration) element);
		}
		return false;
	}

	/**
	 * Tries to prove the declared variable is defined somewhere, under a read lock on the project
	 * index that includes dependencies and dependents. It first resolves a binding from the AST
	 * node covering the declaration, then falls back to an index lookup by element. A placeholder
	 * variable is registered only when both attempts find no definition.
	 */
	private void handleDeclaration(IVariableDeclaration variable) {
		IIndex index = null;
		boolean locked = false;
		try {
			index = CCorePlugin.getIndexManager().getIndex(
					variable.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			index.acquireReadLock();
			// The flag ensures the finally block releases the lock only if acquireReadLock
			// returned, so a failure in getIndex or acquireReadLock does not trigger a release.
			locked = true;
			boolean notFound = true;

			// now see if we can use the AST

			IASTNodeSelector nodeSelector = astTranslationUnit
					.getNodeSelector(astTranslationUnit.getContainingFilename());

			// Finds the smallest AST node enclosing the declaration's character range. Depending
			// on that range, this may be the whole declaration, one declarator or only a name, so
			// the three checks below handle each shape.
			IASTNode declarationNode = nodeSelector.findEnclosingNode(
					variable.getSourceRange().getStartPos(), variable
							.getSourceRange().getLength());
			if (declarationNode != null) {
				if (declarationNode instanceof IASTSimpleDeclaration) {

					// A declaration such as "extern int a, b;" has one declarator per name.
					// Comparing raw signatures with the element name means that, for element "b",
					// only the declarator b is resolved.
					for (IASTDeclarator iastDeclarator : ((IASTSimpleDeclaration) declarationNode)
							.getDeclarators()) {
						if (iastDeclarator.getName().getRawSignature()
								.compareTo(variable.getElementName()) == 0) {
							IBinding variableBinding = iastDeclarator.getName()
									.resolveBinding();
							// Any definition in the index, including one found through the C/C++
							// language boundary, counts as found. The found definitions are not
							// used beyond the non-zero length test.
							IIndexName definitions[] = index.findNames(
									variableBinding,
									IIndex.FIND_DEFINITIONS
											| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

							if (definitions.length > 0) {
								notFound = false;
								// found
							}
						}
					}
				}
				if (declarationNode instanceof IASTDeclarator) {
					IBinding variableBinding = ((IASTDeclarator) declarationNode)
							.getName().resolveBinding();
					IIndexName definitions[] = index.findNames(variableBinding,
							IIndex.FIND_DEFINITIONS
									| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

					if (definitions.length > 0) {
						notFound = false;
						// found
					}

				}
				if (declarationNode instanceof IASTName) {

					IBinding variableBinding = ((IASTName) declarationNode)
							.resolveBinding();
					IIndexName definitions[] = index.findNames(variableBinding,
							IIndex.FIND_DEFINITIONS
									| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

					if (definitions.length > 0) {
						notFound = false;
						// found
					}

				}

			}
			// Used only when the AST route finds nothing, including when the enclosing node has
			// none of the three shapes. If elementToName gives null, the variable stays not found.
			if (notFound) {
				IIndexName indexName = CDTIndexUI.elementToName(index, variable);
				if (indexName != null) {
					IIndexBinding variableBinding = index
							.findBinding(indexName);
					IIndexName definitions[] = index.findNames(variableBinding,
							IIndex.FIND_DEFINITIONS
									| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

					if (definitions.length > 0) {
						notFound = false;
						// found
					}

				}
			}
			// Reached when neither route finds a definition. The variable is registered under its
			// handle identifier so a later definition with the same identifier maps to the same
			// repository key.
			if (notFound) {
				ParseLogger.getParseLogger().log(
						Level.WARNING,
						"WARNING no definitions found for variable"
								+ variable.getElementName());

				// The code continues with the object that addGlobalVariable returns, not the one
				// passed in.
				GlobalVariable theVariable = DefaultModelRepository
						.getModelRepository().addGlobalVariable(
								TypeExtractor.getHandleIdentifier(variable),
								new GlobalVariable(variable.getElementName()));
				if (variable.isStatic())
					theVariable.setStatic();
				// Statute 2 is the value for a declaration-only variable. handleDefinition uses 1.
				theVariable.setStatute(2);
				theVariable.setType(findType(variable));

				// Without a defining file, the variable is attached to the unknown file's module,
				// both as its scope and in that module's variable list.
				theVariable.setScope(File.getUnknownFile().getModule());
				File.getUnknownFile().getModule().addVariable(theVariable);

			}

		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} catch (InterruptedException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} finally {
			if (locked) {
				index.releaseReadLock();
			}
		}
	}

	/**
	 * Records a variable definition from the current file. Elements for which isActive() is false
	 * are skipped entirely.
	 */
	private void handleDefinition(IVariableDeclaration variable)
			throws CModelException {
		if (variable.isActive()) {
			GlobalVariable theVariable = DefaultModelRepository
					.getModelRepository().addGlobalVariable(
							TypeExtractor.getHandleIdentifier(variable),
							new GlobalVariable(variable.getElementName()));
			
			Location location = new Location(theFile);
			ISourceRange sourceRange = variable.getSourceRange();
			// The end is start plus length. For example, start 100 and length 12 gives characters
			// 100 to 112.
			location.setEndChar(sourceRange.getStartPos() +sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			theVariable.setLocation(location);
			
			// The name range covers only the identifier. For example, an identifier start of 104
			// and length 1 gives 104 to 105.
			theVariable.setNameRange(new NameRange(sourceRange.getIdStartPos(), sourceRange
					.getIdStartPos()
					+ sourceRange.getIdLength()));
			if (variable.isStatic())
				theVariable.setStatic();
			if (variable.isConst())
				theVariable.setFinal();
			
			
			// Casting a null ancestor is harmless in Java; the namespace is only used inside the
			// null check.
			ICElement ns = variable
					.getAncestor(ICElement.C_NAMESPACE);
			INamespace namesp = (INamespace)ns;
			if (ns != null) {
				// Calling NamespaceVisitor.instance also resets that shared visitor's file and AST
				// to this file's values.
				Namespace namespace = NamespaceVisitor.instance(theFile,
						astTranslationUnit).addNamespace(namesp);
				namespace.addGlobalVariable(theVariable);
				theVariable.setNamespace(namespace);

			}

			// Statute 1 marks a variable recorded from its definition, unlike the 2 used for
			// declaration-only variables.
			theVariable.setStatute(1);
			theVariable.setType(findType(variable));

			theVariable.setScope(theFile.getModule());
			theFile.getModule().addVariable(theVariable);
			// The icon repository assigns an id for this element, and the variable keeps only that
			// id.
			int iconId = IconRepository.getInstance().repository
					.putIcon(variable);

			theVariable.setIconID(iconId);
		}
	}

	/**
	 * Finds the declaration specifier of the declaration that contains the variable and converts
	 * it with TypeExtractor. The AST node for the source range can be the declaration, a name
	 * (grandparent is the declaration) or a declarator (parent is the declaration). If there is no
	 * AST, no file location, no specifier child, or a CModelException occurs, the unknown class is
	 * returned.
	 */
	private Type findType(IVariableDeclaration variable) {

		// check to see if complete variable declaration including type is
		// available
		// this basically is whether we've already seen it in the file
		if (astTranslationUnit != null
				&& astTranslationUnit.getFileLocation() != null) {

			IASTNodeSelector nodeSelector = astTranslationUnit
					.getNodeSelector(astTranslationUnit.getFileLocation()
							.getFileName());

			try {
				IASTNode declarationNode = nodeSelector.findEnclosingNode(
						variable.getSourceRange().getStartPos(), variable
								.getSourceRange().getLength());
				if (declarationNode instanceof IASTDeclaration) {
					IASTDeclaration declaration = (IASTDeclaration) declarationNode;
					// The first IASTDeclSpecifier child is returned, so later children are not
					// examined.
					for (IASTNode iastNode : declaration.getChildren()) {

						if (iastNode instanceof IASTDeclSpecifier) {
							return TypeExtractor.extractType(variable
									.getCProject(),
									(IASTDeclSpecifier) iastNode);
						}
					}
				}
				// A name's parent is its declarator and the declarator's parent is the
				// declaration, so the specifier is searched two levels up.
				if (declarationNode instanceof IASTName) {
					if (declarationNode.getParent() != null
							&& declarationNode.getParent().getParent() instanceof IASTDeclaration) {
						IASTDeclaration declaration = (IASTDeclaration) declarationNode
								.getParent().getParent();
						for (IASTNode iastNode : declaration.getChildren()) {

							if (iastNode instanceof IASTDeclSpecifier) {
								return TypeExtractor.extractType(variable
										.getCProject(),
										(IASTDeclSpecifier) iastNode);
							}
						}
					}
				}
				if (declarationNode instanceof IASTDeclarator) {
					if (declarationNode.getParent() != null
							&& declarationNode.getParent() instanceof IASTDeclaration) {
						IASTDeclaration declaration = (IASTDeclaration) declarationNode
								.getParent();
						for (IASTNode iastNode : declaration.getChildren()) {

							if (iastNode instanceof IASTDeclSpecifier) {
								return TypeExtractor.extractType(variable
										.getCProject(),
										(IASTDeclSpecifier) iastNode);
							}
						}
					}
				}

			} catch (CModelException e) {
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			}

		}

		// Fallback when no type could be read from the AST.
		return com.allenex.memoria.core.Class.getUnknownClass();
	}

	/**
	 * Lazily creates the single visitor and overwrites its file and AST on every call, then
	 * returns it as the visitor to pass to accept().
	 */
	public static ICElementVisitor instance(File theFile,
			IASTTranslationUnit astTranslationUnit) {
		if (instance == null)
			instance = new GlobalVariableVisitor();
		initialize(theFile, astTranslationUnit);
		return instance;
	}

	private static void initialize(File theFile,
			IASTTranslationUnit astTranslationUnit) {
		
		instance.astTranslationUnit = astTranslationUnit;
		instance.theFile = theFile;
	}
}
