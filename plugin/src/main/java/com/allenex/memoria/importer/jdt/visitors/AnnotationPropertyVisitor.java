/*
 * Turns each method of an annotation type into an AnnotationProperty of the current Annotation,
 * recording its source range and, when the matching AST member is found, its type. instance() sets
 * up one shared object with the annotation and the parsed compilation unit before each use. visit
 * ignores any element that is not a method and prints exceptions instead of throwing them.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.core.Annotation;
import com.allenex.memoria.core.AnnotationProperty;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.Type;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class AnnotationPropertyVisitor implements IVisitor {

	/**
	 * This object is shared, and each call to instance overwrites its fields, so all of one
	 * annotation's methods must be visited before it is requested for another annotation.
	 */
	private static AnnotationPropertyVisitor instance;

	private Annotation dataAbstraction;
	private CompilationUnit compilationUnit;
	private Map<ASTNode, List<Comment>> map;

	private AnnotationPropertyVisitor() {
	}

	@Override
	public void visit(IJavaElement javaElement) {
		try {
			if (javaElement.getElementType() == IJavaElement.METHOD) {
				handleProperty((IMethod) javaElement);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The location reuses the annotation's file and spans offset to offset+length; for example,
	 * offset 120 and length 30 give chars 120 to 150. The initial statute 1 is later replaced by
	 * the annotation's statute.
	 */
	private AnnotationProperty handleProperty(final IMethod javaElement) {
		AnnotationProperty currentProperty = dataAbstraction
				.addAnnotationProperty(javaElement.getElementName());
		currentProperty.setStatute(1);
		try {
			Location location = new Location(dataAbstraction.getLocation()
					.getFile());
			ISourceRange sourceRange = javaElement.getSourceRange();
			int end = sourceRange.getOffset() + sourceRange.getLength();
			location.setEndChar(end);
			location.setStartChar(sourceRange.getOffset());
			currentProperty.setLocation(location);
		} catch (JavaModelException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

		currentProperty.setStatute(dataAbstraction.getStatute());
		currentProperty.setScope(dataAbstraction);

		AnnotationTypeMemberDeclaration method = findASTMethod(javaElement);
		if (null != method) {
			currentProperty.setType(getReturnType(method));
		}
		return currentProperty;
	}

	/**
	 * Walks the whole compilation unit for the member declaration whose binding maps to this
	 * method, and returns null if none matches.
	 */
	private AnnotationTypeMemberDeclaration findASTMethod(final IMethod javaElement) {
		AnnotationTypeMemberVisitor memberVisitor = new AnnotationTypeMemberVisitor(
				javaElement);
		memberVisitor.process(compilationUnit);
		return memberVisitor.getTheMethod();
	}

	/**
	 * Resolves the member's declared type through its binding; if there is no type node, a
	 * placeholder _unknown_ type of the unknown class is added to the repository.
	 */
	private Type getReturnType(final AnnotationTypeMemberDeclaration node) {
		org.eclipse.jdt.core.dom.Type returnType = node.getType();
		if (null != returnType) {
			return TypeExtractor.getTypeFromBinding(returnType
					.resolveBinding());
		}
		return DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
	}

	public static AnnotationPropertyVisitor instance(
			final Annotation dataAbstraction, final CompilationUnit compilationUnit,
			final Map<ASTNode, List<Comment>> map) {
		if (null == instance) {
			instance = new AnnotationPropertyVisitor();
		}
		initialize(dataAbstraction, compilationUnit, map);
		return instance;
	}

	private static void initialize(final Annotation dataAbstraction,
			final CompilationUnit compilationUnit,
			final Map<ASTNode, List<Comment>> map) {
		instance.dataAbstraction = dataAbstraction;
		instance.compilationUnit = compilationUnit;
		instance.map = map;
	}
}
