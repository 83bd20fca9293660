/*
 * Turns JDT types into DataAbstraction entries of the memoria model and then walks their contents.
 * visit builds or updates the type with handleType, recurses into member types with that type as
 * their scope, and then passes its methods to MethodVisitor and its fields to AttributeVisitor.
 * handleType sets name range, modifiers, statute, location, annotations, supertypes, scope, file
 * and line count; generic type parameters become TemplateParameterType entries in the file. A
 * single shared instance holds the file, scope, DOM tree and comment map, and every instance call
 * overwrites them, so code that recurses must restore the scope.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.infusion.util.Profiler;
import com.allenex.memoria.core.Annotation;
import com.allenex.memoria.core.AnnotationInstance;
import com.allenex.memoria.core.AnnotationProperty;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.memoria.core.TypeContainer;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMemberValuePair;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Processes an IType. Sets the attachements to a type but not inner attachements. Inner attachements such as methods
 * and fields will be processed (using MethodVisitor and AttributeVisitor) and the attrachements will be set by this visitor
 * <p>
 * Sets the file for the datatype
 */
public class ClassVisitor implements IVisitor
{
    /**
     * File given to every location, type parameter and type built by this visitor.
     */
    private File theFile;
    /**
     * Container that receives each handled type through addType; for member types it is the
     * enclosing type.
     */
    private TypeContainer theScope;
    /**
     * Shared visitor created lazily; every instance call reuses it and overwrites its fields.
     */
    private static ClassVisitor instance;
    /**
     * Not read here; handed to nested ClassVisitor, MethodVisitor and AttributeVisitor calls.
     */
    private CompilationUnit compilationUnit;
    private Map<ASTNode, List<Comment>> map;

    private ClassVisitor()
    {

    }

    /**
     * Returns the shared visitor, re-initialized with the given file and scope.
     */
    public static ClassVisitor instance(File file, TypeContainer outerType, CompilationUnit compilationUnit, Map<ASTNode, List<Comment>> map)
    {
        if (instance == null)
        {
            instance = new ClassVisitor();
        }
        // Reinitialization runs on every call, so an earlier holder of this object sees the new
        // file and scope afterwards.
        initialize(file, outerType, compilationUnit, map);
        return instance;
    }

    private static void initialize(File file, TypeContainer outerType, CompilationUnit compilationUnit, Map<ASTNode, List<Comment>> map)
    {
        instance.theFile = file;
        instance.theScope = outerType;
        instance.compilationUnit = compilationUnit;
        instance.map = map;
    }

    public void visit(IJavaElement element)
    {
        try
        {
            // Elements other than types are ignored without any message.
            if (element.getElementType() == IJavaElement.TYPE)
            {
                IType icefType = (IType) element;
                // The profiler brackets only handleType; nested types, methods and fields fall
                // outside this measurement.
                Profiler.enter("handleType");
                DataAbstraction result = handleType(icefType);
                Profiler.leave("handleType");
                try
                {
                    IType[] types = icefType.getTypes();
                    // Recursive instance calls overwrite theScope on this shared object with
                    // result; the outer scope is saved here and restored after the loop so a
                    // caller that keeps visiting with this same object still adds types to its
                    // original container.
                    TypeContainer outer = theScope;

                    for (IType type : types)
                    {
                        // Member types are handled before the methods and fields of this type, and
                        // each gets result as its scope.
                        instance(theFile, result, compilationUnit, map).visit(type);
                    }

                    theScope = outer;

                    // Methods are visited before fields; both visitors are shared instances
                    // initialized with result as the owning type.
                    MethodVisitor methodVisitor = MethodVisitor.instance(result, compilationUnit, map);
                    for (IMethod method : icefType.getMethods())
                    {
                        methodVisitor.visit(method);
                    }

                    AttributeVisitor attributeVisitor = AttributeVisitor.instance(result, compilationUnit, map);
                    for (IField field : icefType.getFields())
                    {
                        attributeVisitor.visit(field);
                    }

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

    private DataAbstraction handleType(IType icefType)
    {

        DataAbstraction result = null;

        // Types are keyed by JDT handle identifier; an entry that exists but is not a
        // DataAbstraction is ignored and a new type is created.
        ExplicitlyDefinedType type = DefaultModelRepository.getModelRepository().findType(icefType.getHandleIdentifier());

        if(type != null && type instanceof DataAbstraction)
        {
              result = (DataAbstraction) type;
        }
        else
        {
            result = TypeExtractor.createType(icefType);
        }

            try
            {
                ISourceRange nameRange = icefType.getNameRange();
                // The end is the offset plus the length, the same convention used for field name
                // ranges.
                result.setNameRange(new NameRange(nameRange.getOffset(),nameRange.getOffset() + nameRange.getLength()));
                result.setHandleID(icefType.getHandleIdentifier());
            }
            catch (JavaModelException e)
            {
                e.printStackTrace();
            }


            // Type parameters are read only when TypeExtractor produced a GenericClass; each
            // parameter is registered in the file, not on the class.
            if (result instanceof GenericClass)
        {
            try
            {
                ITypeParameter[] parameters = icefType.getTypeParameters();
                if (parameters.length > 0)
                {
                    for (ITypeParameter parameter : parameters)
                    {
                        configureTypeParameter(parameter);
                    }
                }
            }
            catch (JavaModelException e)
            {
                ParseLogger.getParseLogger().log(this.getClass().getName(), e);
            }


        }

        if (result instanceof com.allenex.memoria.core.Class)
        {
            com.allenex.memoria.core.Class typed = (com.allenex.memoria.core.Class) result;

            try
            {
                // An interface is also marked abstract.
                if (icefType.isInterface())
                    {
                        typed.setInterface();
                        typed.setAbstract();
                    }

                    if (icefType.isEnum())
                    {
                        typed.setEnum();
                    }


                    if (icefType.isAnonymous())
                    {
                        typed.setAnonymous();

                    }
                    if (icefType.isMember())
                    {
                        typed.setInner();

                    }

                }
                catch (JavaModelException e)
                {
                    ParseLogger.getParseLogger().log(this.getClass().getName(), e);
                }
                try
                {

                    // As with fields, later access checks overwrite earlier ones: private 4,
                    // package default 3, public 1, protected 2.
                    if (Flags.isAbstract(icefType.getFlags()))
                    {
                        typed.setAbstract();

                    }
                    if (Flags.isStatic(icefType.getFlags()))
                    {
                        typed.setStatic();

                    }

                    if (Flags.isFinal(icefType.getFlags()))
                    {
                        typed.setFinal();

                    }
                    if (Flags.isPrivate(icefType.getFlags()))
                    {
                        typed.setAccessMode(4);

                    }
                    if (Flags.isPackageDefault(icefType.getFlags()))
                    {
                        typed.setAccessMode(3);

                    }
                    if (Flags.isPublic(icefType.getFlags()))
                    {
                        typed.setAccessMode(1);

                    }
                    if (Flags.isProtected(icefType.getFlags()))
                    {
                        typed.setAccessMode(2);

                    }

                }
                catch (JavaModelException e)
                {
                    ParseLogger.getParseLogger().log(this.getClass().getName(), e);
                }
            }
        // Binary or read-only types get statute 2 and are also added to the shared unknown file;
        // source types get statute 1.
        if (icefType.isBinary() || icefType.isReadOnly())
        {

            result.setStatute(2);
            File.getUnknownFile().addType(result);

        }
        else
        {
            result.setStatute(1);
        }

        try
        {
            Location iuLocation = new Location(theFile);
            ISourceRange location = icefType.getSourceRange();

            iuLocation.setEndChar(location.getOffset() + location.getLength());

            // The start offset becomes the smallest of the type's source offset, any annotation
            // offset and the Javadoc offset: with source at 300, an annotation at 280 and Javadoc
            // at 250, the location starts at 250, while the end stays source offset plus length.
            int startOffset = location.getOffset();

            IAnnotation[] annotations = icefType.getAnnotations();
            if (annotations.length > 0)
            {
                for (IAnnotation annotation : annotations)
                {
                    ISourceRange annotationRange = annotation.getSourceRange();
                    if (annotationRange.getOffset() < startOffset)
                    {
                        startOffset = annotationRange.getOffset();
                    }
                }

            }
            ISourceRange javadocRange = icefType.getJavadocRange();
            if (javadocRange != null && javadocRange.getOffset() < startOffset)
            {
                startOffset = javadocRange.getOffset();

            }
            iuLocation.setStartChar(startOffset);
            result.setLocation(iuLocation);

            // The icon is assigned inside this try, so an exception from the ranges above also
            // leaves the icon unset.
            result.setIconID(IconRepository.getInstance().repository.putIcon(icefType));

        }
        catch (JavaModelException e)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), e);
        }


        try
        {
            IAnnotation[] annotations = icefType.getAnnotations();
            for (IAnnotation annotation : annotations)
            {
                // Annotation resolution matches AttributeVisitor: reconcile, then codeSelect one
                // character after the annotation start; anything other than exactly one result
                // falls back to the simple name as repository key.
                ICompilationUnit unit = (ICompilationUnit) icefType.getAncestor(IJavaElement.COMPILATION_UNIT);
                unit.reconcile(ICompilationUnit.NO_AST, false, null, null);
                IJavaElement[] selectedElements = unit.codeSelect(annotation.getSourceRange().getOffset() + 1, 0);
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
                    IJavaElement jElement = selectedElements[0];
                    // Only a resolved type yields an annotation instance; any other single
                    // selection is dropped.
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


        // Supertypes are linked after modifiers and annotations are set and before the type is
        // renamed, scoped and added to its container.
        findSuperTypes(result, icefType);

        try
        {

            if (icefType.isAnonymous())
            {
                // Anonymous types are renamed with their type-qualified name; this cast relies on
                // result being a Class.
                com.allenex.memoria.core.Class clazz = (com.allenex.memoria.core.Class) result;
                clazz.setName(icefType.getTypeQualifiedName());
            }
        }
        catch (JavaModelException e)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), e);
        }

        // Scope comes from the latest instance call; for member types that is the enclosing
        // DataAbstraction.
        result.setScope(theScope);

        result.setFile(theFile);

        theScope.addType(result);

        try
        {
            // Line count splits the source on CRLF, CR or LF; split drops trailing empty strings,
            // so the text class A { then a line feed, then } and a final line feed counts 2 lines.
            result.setNumberOfLines(icefType.getSource().split("\r\n|\r|\n").length);
        }
        catch (JavaModelException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Creates or reuses a template parameter type by handle identifier, with statute 1 and a
     * location covering the parameter's source range; it is scoped to and added to the file, not
     * the generic class. The cast requires that any existing entry under that handle is a
     * TemplateParameterType.
     */
    private TemplateParameterType configureTypeParameter(ITypeParameter parameter)
    {
        TemplateParameterType type = (TemplateParameterType) (DefaultModelRepository.getModelRepository().findType(parameter.getHandleIdentifier()));
        if (type == null)
        {
            type = new TemplateParameterType(parameter.getElementName());
        }
        type.setStatute(1);
        try
        {
            Location iuLocation = new Location(theFile);
            ISourceRange location = parameter.getSourceRange();

            iuLocation.setEndChar(location.getOffset() + location.getLength());

            iuLocation.setStartChar(location.getOffset());
            type.setLocation(iuLocation);
        }
        catch (JavaModelException e)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), e);
        }

        type.setScope(theFile);

        type.setFile(theFile);

        theFile.addType(type);
        return type;
    }

    /**
     * Links the type to each direct supertype in both directions, ancestor on result and
     * descendant on the supertype. Supertypes missing from the repository are created through
     * TypeExtractor; binary ones get statute 2 and are added to the unknown file, even when they
     * already existed.
     */
    private void findSuperTypes(DataAbstraction result, IType type)
    {
        try
        {
            // Passing null means no progress monitor; a new supertype hierarchy is built for every
            // type visited.
            ITypeHierarchy hierarchy = type.newSupertypeHierarchy(null);
            IType[] superTypes = hierarchy.getSupertypes(type);

            for (IType superType : superTypes)
            {
                DataAbstraction superAbstraction = (DataAbstraction) (DefaultModelRepository.getModelRepository().findType(superType.getHandleIdentifier()));

                if (superAbstraction == null)
                {
                    superAbstraction = TypeExtractor.createType(superType);
                }
                if (superType.isBinary())
                {
                    superAbstraction.setStatute(2);
                    File.getUnknownFile().addType(superAbstraction);
                }
                result.addAncestor(superAbstraction);
                superAbstraction.addDescendant(result);



            }
        }
        catch (JavaModelException e)
        {
            e.printStackTrace();
        }
    }
}
