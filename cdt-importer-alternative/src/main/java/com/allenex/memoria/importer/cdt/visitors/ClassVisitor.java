/*
 * Turns CDT model elements for classes, structs, unions and enums into model types, and walks
 * their members into other visitors. A single shared instance holds the current file, AST and type
 * container. instance() sets these before each accept call. visit() sorts an element into one of
 * three cases: a definition, a bare declaration, or an enumeration. Each case looks up the type in
 * the shared model repository by its CDT handle, creating and registering it only when absent. The
 * type then gets flags, a status, source ranges and a scope. For a definition, the structure's
 * children are then dispatched to the method, attribute, typedef, using and nested-class visitors.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypeContainer;
import com.allenex.memoria.core.Union;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IEnumeration;
import org.eclipse.cdt.core.model.INamespace;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IStructure;
import org.eclipse.cdt.core.model.IStructureDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;

/**
 * Callers obtain the visitor through instance(), never by construction, so every nested and
 * top-level visit shares one object whose fields describe the current context.
 */
public class ClassVisitor implements ICElementVisitor
{

    /**
     * The lazily created shared visitor; both instance() and clearAST() create it on first use.
     */
    private static ClassVisitor instance;
    /**
     * Model file that new locations and types are attached to; set by initialize().
     */
    private File theFile;
    /**
     * Parsed AST handed on to the member visitors; clearAST() nulls it without touching the other
     * fields.
     */
    private IASTTranslationUnit astTranslationUnit;
    /**
     * Scope that new types are added to and recorded against via setScope.
     */
    private TypeContainer typeContainer;

    /**
     * Private so that the static instance field remains the only way in.
     */
    private ClassVisitor()
    {

    }

    /**
     * Creates the shared instance if needed so the AST can be cleared before any visit has run.
     */
    public static void clearAST()
    {
        if (instance == null)
        {
            instance = new ClassVisitor();
        }
        instance.astTranslationUnit = null;
    }

    /**
     * Every path returns false and every exception is logged, so a failure on one element never
     * escapes into the CDT traversal.
     */
    public boolean visit(ICElement element)
    {
        try
        {
            // Any other element kind (functions, variables, namespaces and so on) falls straight
            // through to the final return.
            if (element.getElementType() == ICElement.C_CLASS_DECLARATION || element.getElementType() == ICElement.C_CLASS
                    || element.getElementType() == ICElement.C_STRUCT
                    || element.getElementType() == ICElement.C_STRUCT_DECLARATION
                    || element.getElementType() == ICElement.C_UNION || element.getElementType() == ICElement.C_UNION_DECLARATION
                    || element.getElementType() == ICElement.C_ENUMERATION)
            {
                if (element instanceof IStructureDeclaration)
                {
                    IStructureDeclaration theDeclaration = (IStructureDeclaration) element;
                    // Inactive declarations, for example those in preprocessor branches that are
                    // excluded, are skipped with nothing created.
                    if (!theDeclaration.isActive())
                    {
                        return false;
                    }
                    if (theDeclaration instanceof IStructure)
                    {
                        IStructure theStructure = (IStructure) theDeclaration;
                        // handleDefinition returns null only when a CoreException was logged; then
                        // no members are visited and control drops to the final return false.
                        DataAbstraction theType = this.handleDefinition(theStructure);
                        if (theType != null)
                        {
                            IconRepository iconRepository = IconRepository.getInstance();
                            theType.setIconID(iconRepository.repository.putIcon(element));
                            // Line count comes from splitting the source on any line ending;
                            // "a\nb\r\nc" gives 3, and a trailing newline adds nothing because
                            // split drops trailing empty strings.
                            theType.setNumberOfLines(theDeclaration.getSource().split("\r\n|\r|\n").length);
                            // Members are visited in a fixed order: method declarations, methods,
                            // fields and typedefs, then nested types, then using directives, all
                            // attached to theType.
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_METHOD_DECLARATION))
                            {
                                currentElement.accept(MethodVisitor.instance(theType, astTranslationUnit));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_METHOD))
                            {
                                currentElement.accept(MethodVisitor.instance(theType, astTranslationUnit));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_FIELD))
                            {
                                currentElement.accept(AttributeVisitor.instance(theType, astTranslationUnit));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_TYPEDEF))
                            {
                                currentElement.accept(TypeDefVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            // Each ClassVisitor.instance call here re-points the shared object's
                            // file, AST and container to the nested context (the container becomes
                            // theType) before the nested element is visited.
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_CLASS_DECLARATION))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_CLASS))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_ENUMERATION))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_STRUCT))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_STRUCT_DECLARATION))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_UNION))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_UNION_DECLARATION))
                            {
                                currentElement.accept(ClassVisitor.instance(theFile, astTranslationUnit, theType));
                            }
                            for (ICElement currentElement : theStructure.getChildrenOfType(ICElement.C_USING))
                            {
                                // Using directives are attached to theType as well.
                                currentElement.accept(UsingVisitor.instance(theType));
                            }
                            // Returning false keeps CDT from descending into the children itself;
                            // the loops above have already handled them.
                            return false;
                        }
                    }
                    else
                    {
                        // Pure forward declarations are resolved through the index; the returned
                        // type is not used here.
                        constructEntityFromDeclaration(theDeclaration);
                    }

                }
                else if (element instanceof IEnumeration)
                {
                    IEnumeration theEnum = (IEnumeration) element;
                    // Enumerations follow their own path: the type is created as a Class marked as
                    // an enum.
                    DataAbstraction theType = constructEntityFromDefinition((IEnumeration) element);
                    theType.setNumberOfLines(theEnum.getSource().split("\r\n|\r|\n").length);
                    // Each enumerator is modelled as an attribute of the enum type.
                    for (ICElement currentElement : ((IEnumeration) element).getChildrenOfType(ICElement.C_ENUMERATOR))
                    {
                        currentElement.accept(AttributeVisitor.instance(theType, astTranslationUnit));
                    }
                    IconRepository iconRepository = IconRepository.getInstance();
                    theType.setIconID(iconRepository.repository.putIcon(element));
                    return false;
                }
            }
        }
        catch (CoreException coreException)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), coreException);

        }
        catch (Throwable throwable)
        {
            // Any other error, including a runtime exception from a null result above, is logged
            // here so visiting continues with the next element.
            ParseLogger.getParseLogger().log(this.getClass().getName(), throwable);
        }

        return false;
    }

    /**
     * Adds the abstract and struct flags on top of the common setup; the flags apply only when the
     * repository type is a Class, not a Union.
     */
    private DataAbstraction handleDefinition(IStructure theStructure) throws CModelException
    {
        DataAbstraction theType = this.constructEntityFromDefinition(theStructure);
        if (theType instanceof com.allenex.memoria.core.Class)
        {
            if (theStructure.isAbstract())
            {
                ((com.allenex.memoria.core.Class) theType).setAbstract();
            }
            if (theStructure.isStruct())
            {
                ((com.allenex.memoria.core.Class) theType).setStructure();
            }
        }
        return theType;
    }

    /**
     * Models a declaration that has no indexed definition, placing it in the given container
     * rather than in the field typeContainer.
     */
    private DataAbstraction handleStructure(TypeContainer aScopeWrapper, IStructureDeclaration structureDeclaration)
            throws CModelException
    {
        DataAbstraction theType;
        String typeHandle = TypeExtractor.getHandleIdentifier(structureDeclaration);
        // A type already registered under the same handle is reused, so repeated declarations
        // across files map to one model object.
        ExplicitlyDefinedType theRaw = DefaultModelRepository.getModelRepository().findType(typeHandle);
        if (theRaw != null && theRaw instanceof DataAbstraction)
        {
            theType = (DataAbstraction) theRaw;
        }
        else
        {
            theType = createType(structureDeclaration);
        }
        if (theType instanceof com.allenex.memoria.core.Class)
        {
            if (structureDeclaration.isStatic())
            {
                ((com.allenex.memoria.core.Class) theType).setStatic();
            }
            // Supertypes are resolved only for class-keyword declarations.
            if (structureDeclaration.isClass())
            {
                try
                {
                    SuperTypeFinder superTypeFinder = new SuperTypeFinder();
                    superTypeFinder.findSuperTypes(((com.allenex.memoria.core.Class) theType), structureDeclaration);
                }
                catch (CoreException coreException)
                {
                    ParseLogger.getParseLogger().log(this.getClass().getName(), coreException);
                }
            }
        }

        // Status 2 marks a structure whose body is unknown; 1 marks a known one.
        if (!structureDeclaration.isStructureKnown())
        {
            theType.setStatute(2);
        }
        else
        {
            theType.setStatute(1);
        }
        Location location = new Location(theFile);
        ISourceRange theRange = structureDeclaration.getSourceRange();
        // End is start plus length: a declaration at offset 120 spanning 40 characters yields the
        // range 120 to 160.
        location.setEndChar(theRange.getStartPos() + theRange.getLength());
        location.setStartChar(theRange.getStartPos());
        theType.setLocation(location);
        // The name range covers only the identifier, e.g. idStart 126 and idLength 5 give 126 to
        // 131.
        NameRange nameRange = new NameRange(theRange.getIdStartPos(), theRange.getIdStartPos() + theRange.getIdLength());
        theType.setNameRange(nameRange);
        theType.setScope(aScopeWrapper);
        theType.setFile(theFile);
        // The type is both recorded with its scope and added to that container, keeping the two
        // sides consistent.
        aScopeWrapper.addType(theType);
        IconRepository iconRepository = IconRepository.getInstance();
        theType.setIconID(iconRepository.repository.putIcon(structureDeclaration));

        return theType;
    }

    /**
     * Registers the new enum type under its handle so later lookups reuse it; its icon is set by
     * visit() instead.
     */
    private DataAbstraction createType(IEnumeration enumDeclaration) throws CModelException
    {
        DataAbstraction theType = new com.allenex.memoria.core.Class(enumDeclaration.getElementName());
        ((com.allenex.memoria.core.Class) theType).setEnum();

        DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(enumDeclaration), theType);
        return theType;
    }

    /**
     * Unions become Union objects and everything else becomes a Class; both are registered under
     * the handle and given an icon before being returned.
     */
    private DataAbstraction createType(IStructureDeclaration classDeclaration) throws CModelException
    {
        Type theType;
        if (classDeclaration.isUnion())
        {
            theType = new Union(classDeclaration.getElementName());
        }
        else
        {
            theType = new com.allenex.memoria.core.Class(classDeclaration.getElementName());
        }

        DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(classDeclaration), theType);
        IconRepository iconRepository = IconRepository.getInstance();
        ((DataAbstraction) theType).setIconID(iconRepository.repository.putIcon(classDeclaration));
        return (DataAbstraction) theType;
    }

    /**
     * Finds where a forward-declared type is defined, possibly in another file of any open C
     * project, and returns the model type for that definition.
     */
    private DataAbstraction constructEntityFromDeclaration(IStructureDeclaration structureDeclaration)
    {
        // the definition may be in a different file, look it up in the index
        ITranslationUnit theFile = null;
        try
        {
            // The index spans every C project in the workspace, so definitions in other projects
            // can also be found.
            ICProject[] theProjects = CoreModel.getDefault().getCModel().getCProjects();
            IIndex theIndex = CCorePlugin.getIndexManager().getIndex(theProjects);
            IIndexBinding theBinding = CDTIndexUI.elementToBinding(theIndex, structureDeclaration);
            // The flag is set only after the lock is acquired, so the finally block never releases
            // a lock it does not hold, even if acquiring was interrupted.
            boolean locked = false;
            try
            {
                theIndex.acquireReadLock();
                locked = true;
                // Only definitions are requested, including those found across language boundaries
                // (C and C++).
                IIndexName[] theNames = theIndex.findNames(theBinding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
                if (theNames.length == 0)
                {
                    // no indexed definition, model the declaration itself
                    return handleStructure(this.typeContainer, structureDeclaration);
                }
                else if (theNames.length > 1)
                {
                    // When several definitions exist, a warning is logged and the first one is
                    // used.
                    ParseLogger.getParseLogger().warn("Multiple definitions found for " + structureDeclaration.getElementName(),
                            new Object[] {});
                }
                IIndexName theName = theNames[0];
                IIndexFile theIndexFile = theName.getFile();
                IIndexFileLocation thePath = theIndexFile.getLocation();
                ICProject theProject = structureDeclaration.getCProject();

                // The indexed file is mapped back to a translation unit of the declaring project;
                // without one the definition cannot be modelled.
                theFile = CoreModelUtil.findTranslationUnitForLocation(thePath, theProject);
                if (theFile == null)
                {
                    ParseLogger.getParseLogger()
                            .warn("findTranslationUnitForLocation returned null for " + thePath.getFullPath(), new Object[] {});
                    return null;
                }
                // The model element at the definition's name offset is expected to be the
                // structure itself; anything else yields null.
                ICElement theElement = theFile.getElementAtOffset(theName.getFileLocation().getNodeOffset());
                if (!(theElement instanceof IStructure))
                {
                    return null;
                }
                else
                {

                    IStructure theStructure = (IStructure) theElement;
                    // Since we're not in the same file, we need to
                    // find type for this definition
                    ExplicitlyDefinedType theType = DefaultModelRepository.getModelRepository()
                            .findType(TypeExtractor.getHandleIdentifier(theElement));
                    // An already modelled definition is returned as is.
                    if (theType != null && theType instanceof DataAbstraction)
                    {
                        return (DataAbstraction) theType;
                    }
                    // A newly created type gets no location, scope or container here; only
                    // creation and registration take place.
                    return createType(theStructure);
                }
            }
            catch (InterruptedException exception)
            {
                ParseLogger.getParseLogger().log(this.getClass().getName(), exception);
            }
            finally
            {
                // Runs on every return in the try block, so the read lock is released on each
                // early exit as well.
                if (locked)
                {
                    theIndex.releaseReadLock();
                }
            }
        }
        catch (CModelException exception)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), exception);
        }
        catch (CoreException exception)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), exception);
        }

        return null;
    }

    /**
     * Enum counterpart of the structure setup, without namespace handling; returns null only after
     * logging a CoreException.
     */
    private DataAbstraction constructEntityFromDefinition(IEnumeration enumDeclaration)
    {
        try
        {
            DataAbstraction theType;
            String typeHandle = TypeExtractor.getHandleIdentifier(enumDeclaration);
            ExplicitlyDefinedType theRaw = DefaultModelRepository.getModelRepository().findType(typeHandle);
            if (theRaw != null && theRaw instanceof DataAbstraction)
            {
                theType = (DataAbstraction) theRaw;
            }
            else
            {
                theType = createType(enumDeclaration);
            }
            if (theType instanceof com.allenex.memoria.core.Class)
            {
                if (enumDeclaration.isStatic())
                {
                    ((com.allenex.memoria.core.Class) theType).setStatic();
                }

            }

            // Same status encoding as for structures: 2 when the body is unknown, otherwise 1.
            if (!enumDeclaration.isStructureKnown())
            {
                theType.setStatute(2);
            }
            else
            {
                theType.setStatute(1);
            }
            Location location = new Location(theFile);
            ISourceRange theRange = enumDeclaration.getSourceRange();
            location.setEndChar(theRange.getStartPos() + theRange.getLength());
            location.setStartChar(theRange.getStartPos());
            theType.setLocation(location);
            NameRange nameRange = new NameRange(theRange.getIdStartPos(), theRange.getIdStartPos() + theRange.getIdLength());
            theType.setNameRange(nameRange);
            theType.setFile(this.theFile);
            theType.setScope(this.typeContainer);
            this.typeContainer.addType(theType);
            return theType;
        }
        catch (CoreException coreException)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), coreException);
            return null;
        }

    }

    /**
     * Reuses or creates the type, then sets flags, status, namespace, location, name range, file
     * and scope, and adds it to typeContainer.
     */
    private DataAbstraction constructEntityFromDefinition(IStructure structureDefinition)
    {
        DataAbstraction theType;
        try
        {
            String typeHandle = TypeExtractor.getHandleIdentifier(structureDefinition);
            ExplicitlyDefinedType theRaw = DefaultModelRepository.getModelRepository().findType(typeHandle);
            if (theRaw != null && theRaw instanceof DataAbstraction)
            {
                theType = (DataAbstraction) theRaw;
            }
            else
            {
                theType = createType(structureDefinition);
            }
            if (theType instanceof com.allenex.memoria.core.Class)
            {
                if (structureDefinition.isStatic())
                {
                    ((com.allenex.memoria.core.Class) theType).setStatic();
                }
                if (structureDefinition.isClass())
                {
                    try
                    {
                        SuperTypeFinder superTypeFinder = new SuperTypeFinder();
                        superTypeFinder.findSuperTypes(((com.allenex.memoria.core.Class) theType), structureDefinition);
                    }
                    catch (CoreException coreException)
                    {
                        ParseLogger.getParseLogger().log(this.getClass().getName(), coreException);
                    }
                }
            }

            if (!structureDefinition.isStructureKnown())
            {
                theType.setStatute(2);
            }
            else
            {
                theType.setStatute(1);
            }
            // When the definition sits inside a namespace, that namespace is registered through
            // NamespaceVisitor and linked to the type in both directions.
            INamespace theNamespace = (INamespace) structureDefinition.getAncestor(ICElement.C_NAMESPACE);
            if (theNamespace != null)
            {
                Namespace ns = NamespaceVisitor.instance(theFile, astTranslationUnit).addNamespace(theNamespace);
                ns.addClass(theType);
                theType.setNamespace(ns);
            }
            Location location = new Location(theFile);
            ISourceRange theRange = structureDefinition.getSourceRange();
            location.setEndChar(theRange.getStartPos() + theRange.getLength());
            location.setStartChar(theRange.getStartPos());
            theType.setLocation(location);
            NameRange nameRange = new NameRange(theRange.getIdStartPos(), theRange.getIdStartPos() + theRange.getIdLength());
            theType.setNameRange(nameRange);
            theType.setFile(this.theFile);
            theType.setScope(this.typeContainer);
            this.typeContainer.addType(theType);
            return theType;
        }
        catch (CoreException coreException)
        {
            ParseLogger.getParseLogger().log(this.getClass().getName(), coreException);
            return null;
        }
    }

    /**
     * Creates the shared visitor if needed and overwrites its context, so the returned visitor
     * always reflects the most recent arguments.
     */
    public static ICElementVisitor instance(File theFile, IASTTranslationUnit aTranslationUnit, TypeContainer aScopeWrapper)
    {
        if (instance == null)
        {
            instance = new ClassVisitor();
        }
        ClassVisitor.initialize(theFile, aTranslationUnit, aScopeWrapper);
        return ClassVisitor.instance;
    }

    /**
     * Replaces all three context fields on the shared instance at once.
     */
    private static void initialize(File theFile, IASTTranslationUnit anASTTranslationUnit, TypeContainer aScopeWrapper)
    {
        ClassVisitor.instance.theFile = theFile;
        ClassVisitor.instance.astTranslationUnit = anASTTranslationUnit;
        ClassVisitor.instance.typeContainer = aScopeWrapper;
    }
}
