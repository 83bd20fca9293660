/*
 * Records an annotation type from a source file as an Annotation in the model repository, with its
 * source range, and attaches it to the current model File. It then hands the type's methods to the
 * shared AnnotationPropertyVisitor, so each method becomes a property. Like that visitor,
 * instance() sets up one shared object with the file and compilation unit before each use.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.core.Annotation;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Location;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class AnnotationVisitor implements IVisitor {

	private static AnnotationVisitor instance;
	private File theFile;
	private CompilationUnit compilationUnit;
	private Map<ASTNode, List<Comment>> map;

	private AnnotationVisitor() {
	}

	/**
	 * Only TYPE elements are handled. Errors while listing methods, or anywhere else, are printed,
	 * and the visit ends without propagating them.
	 */
	@Override
	public void visit(IJavaElement javaElement) {

		try {
			if (javaElement.getElementType() == IJavaElement.TYPE) {
				IType javaType = (IType) javaElement;
				Annotation annotation = handleStructure(javaType);
				try {
					AnnotationPropertyVisitor propertyVisitor = AnnotationPropertyVisitor
							.instance(annotation, compilationUnit, map);
					for (IMethod javaElementMethod : javaType.getMethods()) {
						propertyVisitor.visit(javaElementMethod);
					}
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the annotation under the type's handle identifier and name and sets its location
	 * from the type's source range, offset to offset+length. The current file becomes both its
	 * scope and its owning file. If the source range lookup fails, the error is logged and setting
	 * the location is skipped.
	 */
	private Annotation handleStructure(IType javaElement) {
		Annotation currentAnnotation = DefaultModelRepository
				.getModelRepository().addAnnotation(
						javaElement.getHandleIdentifier(),
						javaElement.getElementName());
				
		currentAnnotation.setStatute(1);
		Location location;
		try {
			location = new Location(theFile);
			ISourceRange sourceRange = javaElement.getSourceRange();
			int charEnd = sourceRange.getOffset() + sourceRange.getLength();
			location.setEndChar(charEnd);
			location.setStartChar(sourceRange.getOffset());
			currentAnnotation.setLocation(location);
		} catch (JavaModelException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

		currentAnnotation.setScope(theFile);
		currentAnnotation.setFile(theFile);
		theFile.addType(currentAnnotation);
		return currentAnnotation;
	}

	/**
	 * Creates the single object on first use and overwrites its file, compilation unit and map on
	 * every call, so the last caller's context is the one in effect.
	 */
	public static AnnotationVisitor instance(final File file,
			final CompilationUnit compilationUnit,
			final Map<ASTNode, List<Comment>> map) {
		if (null == instance) {
			instance = new AnnotationVisitor();
		}
		initialize(file, compilationUnit, map);
		return instance;
	}

	private static void initialize(final File theFile,
			final CompilationUnit compilationUnit,
			final Map<ASTNode, List<Comment>> map) {
		instance.theFile = theFile;
		instance.compilationUnit = compilationUnit;
		instance.map = map;
	}

}
