/*
 * Records a translation unit as a model file under the package set by instance, with its line and
 * character counts. It then parses the unit into an AST against the project index and hands each
 * top-level child to the shared visitor for its kind, together with this file and AST. The index
 * read lock is held from before the AST is built until every child has been visited.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Package;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ITranslationUnit;

/**
 * Turns a translation unit into a memoria File of its package, parses it and hands its elements to
 * the visitors of their kind, as NamespaceVisitor does for a namespace.
 */
public class FileVisitor implements ICElementVisitor {

	/**
	 * One visitor is shared, and each instance call rebinds it, so a visitor fetched earlier sees
	 * the latest package.
	 */
	private static FileVisitor instance;

	/**
	 * Set by instance and dereferenced when the new file is added, so it must be set before visit.
	 */
	private Package thePackage;

	public boolean visit(ICElement element) {
		if (element.getElementType() != ICElement.C_UNIT) {
			return false;
		}
		ITranslationUnit unit = (ITranslationUnit) element;
		IIndex index = null;
		// Guards the release so it runs only when acquireReadLock succeeded.
		boolean locked = false;
		try {
			// The returned file, not the argument, is the object configured and linked below.
			File theFile = DefaultModelRepository.getModelRepository().addFile(
					TypeExtractor.getHandleIdentifier(unit),
					new File(unit.getLocation().toOSString(), unit.getElementName()));
			theFile.setStatute(1);
			theFile.setEntityType(EntityTypeManager.getEntityTypeForName("file"));
			theFile.setIconID(IconRepository.getInstance().repository.putIcon(unit));
			theFile.setPackage(thePackage);
			thePackage.addFile(theFile);
			String fileContent = theFile.getText();
			// Java's split drops trailing empty strings, so "a\nb\n" counts 2 lines and an empty
			// file counts 1.
			theFile.setNumberOfLines(fileContent.split("\r\n|\r|\n").length);
			theFile.setNumberOfChars(fileContent.length());

			index = CCorePlugin.getIndexManager().getIndex(unit.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			index.acquireReadLock();
			locked = true;
			// Headers already in the index are not reparsed, and comment nodes are kept for the
			// comment extraction done by child visitors.
			IASTTranslationUnit ast = unit.getAST(index,
					ITranslationUnit.AST_SKIP_INDEXED_HEADERS | ITranslationUnit.AST_CREATE_COMMENT_NODES);
			// Only direct children are dispatched here, and kinds without a case are skipped.
			for (ICElement child : unit.getChildren()) {
				switch (child.getElementType()) {
				case ICElement.C_NAMESPACE:
					child.accept(NamespaceVisitor.instance(theFile, ast));
					break;
				case ICElement.C_ENUMERATION:
				case ICElement.C_CLASS_DECLARATION:
				case ICElement.C_CLASS:
				case ICElement.C_STRUCT_DECLARATION:
				case ICElement.C_STRUCT:
				case ICElement.C_UNION_DECLARATION:
				case ICElement.C_UNION:
					child.accept(ClassVisitor.instance(theFile, ast, theFile));
					break;
				case ICElement.C_METHOD:
					// A file-level method gets null in place of this file.
					child.accept(MethodVisitor.instance(null, ast));
					break;
				case ICElement.C_FUNCTION_DECLARATION:
				case ICElement.C_FUNCTION:
					child.accept(GlobalFunctionVisitor.instance(theFile, ast));
					break;
				case ICElement.C_VARIABLE:
				case ICElement.C_VARIABLE_DECLARATION:
					child.accept(GlobalVariableVisitor.instance(theFile, ast));
					break;
				case ICElement.C_TYPEDEF:
					child.accept(TypeDefVisitor.instance(theFile, ast, theFile));
					break;
				case ICElement.C_TEMPLATE_CLASS_DECLARATION:
				case ICElement.C_TEMPLATE_CLASS:
				case ICElement.C_TEMPLATE_STRUCT_DECLARATION:
				case ICElement.C_TEMPLATE_STRUCT:
				case ICElement.C_TEMPLATE_UNION_DECLARATION:
				case ICElement.C_TEMPLATE_UNION:
					child.accept(TemplateVisitor.instance(theFile, ast, theFile));
					break;
				}
			}
		} catch (Exception e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} finally {
			if (locked) {
				index.releaseReadLock();
			}
		}
		// Returns false so the traversal does not descend again, since the children were already
		// dispatched above.
		return false;
	}

	/**
	 * Each call overwrites the package, so the visitor should be fetched right before accept.
	 */
	public static ICElementVisitor instance(Package thePackage) {
		if (instance == null) {
			instance = new FileVisitor();
		}
		instance.thePackage = thePackage;
		return instance;
	}
}
