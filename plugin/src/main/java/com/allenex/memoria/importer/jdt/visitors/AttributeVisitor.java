/*
 * Turns Java fields from the JDT model into Attribute entries of the memoria model. visit accepts
 * only field elements, builds or updates the attribute with handleField, and hands types declared
 * inside the field, such as anonymous class bodies, to ClassVisitor with the attribute as their
 * scope. handleField fills in name range, modifiers, source location, annotations, icon and type,
 * then adds the attribute to the current DataAbstraction. getTypeOfVariable resolves the field's
 * type through the DOM CompilationUnit. One shared instance is reused, so each instance call
 * overwrites its fields.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.core.Annotation;
import com.allenex.memoria.core.AnnotationInstance;
import com.allenex.memoria.core.AnnotationProperty;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Type;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMemberValuePair;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class AttributeVisitor implements IVisitor
{
	/**
	 * Type that owns the fields being visited; each resulting attribute is scoped to it and added
	 * to it.
	 */
	private DataAbstraction dataAbstraction;
	/**
	 * DOM tree searched in getTypeOfVariable to find a field's declaration fragment and resolve
	 * its type binding.
	 */
	private CompilationUnit compilationUnit;
	/**
	 * Not read here; passed unchanged to ClassVisitor for types nested in a field.
	 */
	private Map<ASTNode, List<Comment>> map;
	/**
	 * Shared visitor created lazily; every instance call reuses it and overwrites its three
	 * fields.
	 */
	private static AttributeVisitor instance;

	private AttributeVisitor()
	{

	}

	/**
	 * Returns the shared visitor, re-initialized with the given scope.
	 */
	public static AttributeVisitor instance(DataAbstraction scope, CompilationUnit compilationUnit,
			Map<ASTNode, List<Comment>> map)
	{
		if (instance == null)
		{
			instance = new AttributeVisitor();
		}
		// Reinitialization runs on every call, not only on creation, so an earlier caller still
		// holding this object sees the new scope afterwards.
		initialize(scope, compilationUnit, map);
		return instance;
	}

	private static void initialize(DataAbstraction scope, CompilationUnit compilationUnit,
			Map<ASTNode, List<Comment>> map)
	{
		instance.dataAbstraction = scope;
		instance.compilationUnit = compilationUnit;
		instance.map = map;
	}

	public void visit(IJavaElement element)
	{
		try
		{
			// Elements other than fields are ignored without any message.
			if (element.getElementType() == IJavaElement.FIELD)
			{
				IField icefField = (IField) element;
                Attribute attribute = handleField(icefField);

	            // Nested ClassVisitor work can call AttributeVisitor.instance again for inner
	            // fields, which overwrites dataAbstraction on this shared object; saving it here
	            // and restoring it after the loop keeps later fields of the outer type attached to
	            // the right scope.
	            DataAbstraction old = dataAbstraction;
                try
                {
                    IJavaElement[] children = icefField.getChildren();
                    for (IJavaElement child : children)
					{
						// Only type children are handed on, and the attribute becomes the scope
						// for those types.
						if (child.getElementType() == IJavaElement.TYPE)
						{
                            ClassVisitor.instance(dataAbstraction.getFile(), attribute, compilationUnit, map).visit(child);

                        }
					}
                    dataAbstraction = old;
                }
                catch (JavaModelException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


	}

    private Attribute handleField(IField field)
    {
        // Attributes are keyed by JDT handle identifier, so visiting the same field again updates
        // the stored attribute instead of creating a second one.
        Attribute result = DefaultModelRepository.getModelRepository().findAttribute(field.getHandleIdentifier());

        if(result == null)
		{
            result = createAttribute(field);
        }


		try
		{
            try
            {
                ISourceRange nameRange = field.getNameRange();
                // The end is the offset plus the length: a name at offset 120 with length 5 gives
                // the range 120 to 125.
                result.setNameRange(new NameRange(nameRange.getOffset(),nameRange.getOffset() + nameRange.getLength()));
                result.setHandleID(field.getHandleIdentifier());
            }
            catch (JavaModelException e)
            {
                e.printStackTrace();
            }

			// Interface fields get public, static and final whatever their own flags say; the
			// package-default check below skips interfaces so this public mode stays.
			if (field.getDeclaringType().isInterface())
			{
                result.setStatic();
                result.setAccessMode(1);
				result.setFinal();
			}

			// Checks run in this order and each later match overwrites the access mode, mapping
			// private to 4, package default to 3, public to 1 and protected to 2; enum constants
			// are forced static, final and mode 1.
			if (Flags.isStatic(field.getFlags()) || field.isEnumConstant())
			{
                result.setStatic();
            }
			if (Flags.isFinal(field.getFlags()) || field.isEnumConstant())
			{
                result.setFinal();

			}
			if (Flags.isPrivate(field.getFlags()))
			{
                result.setAccessMode(4);

			}
			if (Flags.isPackageDefault(field.getFlags()) && !field.getDeclaringType().isInterface())
			{
                result.setAccessMode(3);

			}
			if (Flags.isPublic(field.getFlags()) || field.isEnumConstant())
			{
                result.setAccessMode(1);

			}
			if (Flags.isProtected(field.getFlags()))
			{
                result.setAccessMode(2);
			}

		}
		catch (JavaModelException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

		result.setStatute(1);

		try
		{
            // The location reuses the file of the enclosing type's location and spans the whole
            // field declaration, from its start offset to offset plus length.
            Location location = new Location(dataAbstraction.getLocation().getFile());
			ISourceRange range = field.getSourceRange();

            location.setEndChar(range.getOffset() + range.getLength());

            location.setStartChar(range.getOffset());
            result.setLocation(location);
		}
		catch (JavaModelException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

		try
		{
			IAnnotation[] annotations = field.getAnnotations();
			for (IAnnotation annotation : annotations)
			{
				// The unit is reconciled before codeSelect so the selection resolves against the
				// current working copy; selecting one character past the annotation start, just
				// after the at sign, resolves the annotation's type.
				ICompilationUnit unit = (ICompilationUnit) field.getAncestor(IJavaElement.COMPILATION_UNIT);
				unit.reconcile(ICompilationUnit.NO_AST, false, null, null);
				IJavaElement[] selectedElements = unit.codeSelect(annotation.getSourceRange().getOffset() + 1, 0);
				// When the annotation's type does not resolve to exactly one element, its simple
				// name serves as both repository key and name, and property objects are created on
				// their own rather than registered on the annotation type.
				if (selectedElements.length != 1)
				{
					String handle = annotation.getElementName();

                    Annotation memoriaAnnotationType = DefaultModelRepository.getModelRepository().addAnnotation(handle, handle);
					memoriaAnnotationType.setStatute(2);

					AnnotationInstance annotationInstance = new AnnotationInstance(memoriaAnnotationType);
					for (IMemberValuePair pair : annotation.getMemberValuePairs())
					{
						annotationInstance.addAnotationProperyValuePair(new AnnotationProperty(pair.getMemberName()), pair
								.getValue() != null ? pair.getValue().toString() : "null");
					}

                    annotationInstance.setAnnotatedElement(result);
                    result.addAnnotationInstance(annotationInstance);

				}
				else
				{
					// A resolved annotation type is keyed by its handle identifier, and each
					// member name is registered as a property of that annotation type; null member
					// values are stored as the text null. A single selection that is not a type
					// adds nothing.
					IJavaElement jElement = selectedElements[0];
					if (jElement instanceof IType)
					{

						Annotation memoriaAnnotationType = DefaultModelRepository.getModelRepository().addAnnotation(jElement.getHandleIdentifier(),
								jElement.getElementName());
						memoriaAnnotationType.setStatute(2);

						AnnotationInstance annotationInstance = new AnnotationInstance(memoriaAnnotationType);
						for (IMemberValuePair pair : annotation.getMemberValuePairs())
						{
							annotationInstance.addAnotationProperyValuePair(memoriaAnnotationType
									.addAnnotationProperty(pair.getMemberName()), pair.getValue() != null ? pair.getValue().toString() : "null");
						}

                        annotationInstance.setAnnotatedElement(result);
                        result.addAnnotationInstance(annotationInstance);

					}
				}

			}

		}
		catch (JavaModelException e)
		{
			e.printStackTrace();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		result.setIconID(IconRepository.getInstance().repository.putIcon(field));

		// The attribute takes the statute of the type that declares it, replacing the value set
		// earlier.
		result.setStatute(dataAbstraction.getStatute());

		result.setScope(dataAbstraction);

        // dataAbstraction here is the scope set by the most recent instance call, so the attribute
        // is added to whichever type that call named.
        result.setType(getTypeOfVariable(field));

        dataAbstraction.addAttribute(result);

        return result;
    }

	/**
	 * Finds the model type of a field. An enum constant's type is its declaring enum, registered
	 * by handle identifier and, when binary or read-only, placed in the unknown file. Other fields
	 * are looked up in the DOM tree; a missing fragment, an unresolved binding, a null type
	 * binding or a model exception all yield the shared _unknown_ class.
	 */
	private Type getTypeOfVariable(IField field)
	{
		IType declaringType = null;

        try
        {
            declaringType = field.getDeclaringType();
            if (field.isEnumConstant())
            {
                com.allenex.memoria.core.Class clazz = (com.allenex.memoria.core.Class) DefaultModelRepository.getModelRepository().addType(declaringType.getHandleIdentifier(),
                        new com.allenex.memoria.core.Class(declaringType.getElementName()));
                if (declaringType.isBinary() || declaringType.isReadOnly())
                {
                    clazz.setScope(File.getUnknownFile());
                    File.getUnknownFile().addType(clazz);
                }
                return clazz;

            }
        }
        catch (JavaModelException e)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), e);
            return DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
        }

		// FieldDeclarationVisitor walks the whole compilation unit to find the fragment matching
		// this field.
		FieldDeclarationVisitor variableVisitor = new FieldDeclarationVisitor(field);
		compilationUnit.accept(variableVisitor);
		VariableDeclarationFragment searchedFragment = variableVisitor.getSearchedField();
		if (searchedFragment != null)
		{
			if(searchedFragment.resolveBinding() == null)
			{
				return DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
			}
			ITypeBinding typeBinding = searchedFragment.resolveBinding().getType();
			if (typeBinding != null)
			{
				return TypeExtractor.getTypeFromBinding(typeBinding);
			}
		}

		return DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());

	}

    /**
     * Registers the new attribute under the field's handle identifier so later findAttribute calls
     * return it.
     */
    private Attribute createAttribute(IField field)
    {
        Attribute result =  new Attribute(field.getElementName());
        DefaultModelRepository.getModelRepository().addAttribute(field.getHandleIdentifier(), result);
        return result;
    }
}
