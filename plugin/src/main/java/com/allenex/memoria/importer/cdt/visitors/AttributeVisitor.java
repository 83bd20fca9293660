/*
 * Turns CDT field and enumerator elements into model attributes of one owning data abstraction. A
 * caller binds the owner and the AST through instance(), then passes the returned visitor to each
 * member's accept. visit registers the attribute and sets its location, name range and access
 * mode. It also sets static and const flags, type, statute and scope, then adds it to the owner. A
 * field's type comes from its AST declaration through findType; an enumerator takes the owner
 * itself as its type.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.IField;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ISourceReference;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.parser.ast.ASTAccessVisibility;

/**
 * Turns the fields of a structure, and the enumerators of an enumeration, into attributes of its
 * data abstraction.
 */
public class AttributeVisitor implements ICElementVisitor {

	/**
	 * One shared visitor: each instance() call overwrites the owner and AST, so a visit uses
	 * whatever was bound last.
	 */
	private static AttributeVisitor instance;

	private DataAbstraction theType;

	private IASTTranslationUnit astTranslationUnit;

	public boolean visit(ICElement element) {
		// Any other element kind is ignored. Every path returns false, so the caller's traversal
		// never descends into children.
		if (element.getElementType() != ICElement.C_FIELD && element.getElementType() != ICElement.C_ENUMERATOR) {
			return false;
		}
		try {
			// The attribute is registered under the element's CDT handle identifier, and the
			// returned object is the one configured below.
			Attribute attribute = DefaultModelRepository.getModelRepository().addAttribute(
					TypeExtractor.getHandleIdentifier(element), new Attribute(element.getElementName()));
			ISourceRange sourceRange = ((ISourceReference) element).getSourceRange();
			// The location reuses the owner's file, so the owner must already have a location when
			// this runs.
			Location location = new Location(theType.getLocation().getFile());
			location.setStartChar(sourceRange.getStartPos());
			// The end is exclusive: start 200 with length 12 gives chars 200 to 212.
			location.setEndChar(sourceRange.getStartPos() + sourceRange.getLength());
			attribute.setLocation(location);
			attribute.setNameRange(new NameRange(sourceRange.getIdStartPos(),
					sourceRange.getIdStartPos() + sourceRange.getIdLength()));
			if (element instanceof IField) {
				IField field = (IField) element;
				// Private maps to 4, public to 1 and protected to 2; any other visibility leaves
				// the access mode unchanged.
				if (field.getVisibility() == ASTAccessVisibility.PRIVATE) attribute.setAccessMode(4);
				if (field.getVisibility() == ASTAccessVisibility.PUBLIC) attribute.setAccessMode(1);
				if (field.getVisibility() == ASTAccessVisibility.PROTECTED) attribute.setAccessMode(2);
				if (field.isStatic()) attribute.setStatic();
				if (field.isConst()) attribute.setFinal();
				attribute.setType(findType(field, sourceRange));
			} else {
				// an enumerator has the type of its enumeration
				attribute.setType(theType);
			}
			attribute.setStatute(theType.getStatute());
			attribute.setScope(theType);
			theType.addAttribute(attribute);
			attribute.setIconID(IconRepository.getInstance().repository.putIcon(element));
		} catch (CModelException e) {
			// The exception is logged and the steps after the failing call do not run for this
			// element.
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		return false;
	}

	/**
	 * The type in the declaration specifier of the field's declaration, or the unknown class.
	 */
	private Type findType(IField field, ISourceRange sourceRange) {
		if (astTranslationUnit != null) {
			// Finds the AST node enclosing the field's range, then climbs to the nearest simple
			// declaration. For "int a, b;" both fields therefore resolve to the same declaration
			// specifier.
			IASTNode node = astTranslationUnit.getNodeSelector(null).findEnclosingNode(sourceRange.getStartPos(),
					sourceRange.getLength());
			while (node != null && !(node instanceof IASTSimpleDeclaration)) {
				node = node.getParent();
			}
			if (node != null) {
				IASTDeclSpecifier declSpecifier = ((IASTSimpleDeclaration) node).getDeclSpecifier();
				return TypeExtractor.extractType(field.getCProject(), declSpecifier);
			}
		}
		// Reached when there is no AST or no enclosing simple declaration.
		return com.allenex.memoria.core.Class.getUnknownClass();
	}

	/**
	 * The first call creates the instance; each call then rebinds both fields.
	 */
	public static ICElementVisitor instance(DataAbstraction theType, IASTTranslationUnit astTranslationUnit) {
		if (instance == null) {
			instance = new AttributeVisitor();
		}
		instance.theType = theType;
		instance.astTranslationUnit = astTranslationUnit;
		return instance;
	}
}
