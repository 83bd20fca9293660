/*
 * Records free C/C++ functions in the shared model repository while the CDT element tree of one
 * file is walked. All callers share one instance: instance() sets the current File and AST before
 * visiting, and clearAST() later drops the AST. A definition is found or created by handle and
 * given modifiers, return type, namespace and icon. Then, under an index read lock, its AST node
 * supplies location, comments and body metrics from OperationASTVisitor. A declaration is added,
 * under the unknown file's module with statute 2, only when neither the AST nor the index shows a
 * definition for it.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeSelector;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.core.model.IFunctionDeclaration;
import org.eclipse.cdt.core.model.INamespace;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.core.runtime.CoreException;

/**
 * Visitor for adding global functions to the model.
 */
public class GlobalFunctionVisitor implements ICElementVisitor {
    /**
     * Created lazily by instance() or clearAST(), so theFile and astTranslationUnit hold whatever
     * the most recent instance() call set.
     */
    private static GlobalFunctionVisitor instance;
    
    /**
     * File whose module receives defined functions and whose Location objects are built by
     * setLocation.
     */
    private File theFile;
    
    /**
     * AST searched for each element's source range; the handlers dereference it without a null
     * check, so instance() must run before visiting.
     */
    private IASTTranslationUnit astTranslationUnit;

    private GlobalFunctionVisitor() {}

    /**
     * Nulls only the AST and keeps theFile. The next visit needs a fresh instance() call, because
     * the handlers use astTranslationUnit directly.
     */
    public static void clearAST() {
        if(instance == null) {
            instance = new GlobalFunctionVisitor();
        }
        instance.astTranslationUnit = null;
    }

    /**
     * Always returns false, so children of a visited element are never walked by this visitor.
     * Elements whose isActive() is false are skipped.
     */
    public boolean visit(ICElement element) {
        if(element.getElementType() == ICElement.C_FUNCTION_DECLARATION) {
            IFunctionDeclaration function = (IFunctionDeclaration) element;
            if(function.isActive()) {
                handleFunctionDeclaration(function);
            }
        }
        else if(element.getElementType() == ICElement.C_FUNCTION) {
            // A name such as "A::f" is qualified, so the element is left out; plain "f" goes on to
            // handleFunctionDefinition.
            if(element.getElementName().contains("::")) {
				// qualified names are not global functions
				return false;
			}
			IFunction function = (IFunction) element;
            if(function.isActive()) {
                handleFunctionDefinition(function);
            }
            
        }
        return false;
    }
    
    /**
     * Finds the AST node enclosing the declaration's source range and passes its first
     * decl-specifier child to TypeExtractor. Any other outcome falls through to the unknown-class
     * type: no file location, a node of another kind, no specifier, or a CModelException.
     */
    private Type computeReturnType(IFunctionDeclaration function) throws CoreException {
        IASTFileLocation fileLocation = astTranslationUnit.getFileLocation();
        if(fileLocation != null) {
            IASTNodeSelector nodeSelector = 
                astTranslationUnit.getNodeSelector(fileLocation.getFileName());
            try {
                IASTNode astNode = nodeSelector.findEnclosingNode(
                    function.getSourceRange().getStartPos(), 
                    function.getSourceRange().getLength());
                // Only function definitions and simple declarations are searched, because the
                // return type's decl specifier is a direct child of these.
                if(astNode != null && 
                    (astNode instanceof IASTFunctionDefinition
                        || astNode instanceof IASTSimpleDeclaration)) {
                    IASTDeclaration declaration = (IASTDeclaration) astNode;
                    // The first specifier found is returned; for "static int f()" that is the
                    // specifier spanning "static int".
                    for(IASTNode childNode : declaration.getChildren()) {
                        if(childNode instanceof IASTDeclSpecifier) {
                            return TypeExtractor.extractType(
                                function.getCProject(),
                                (IASTDeclSpecifier) childNode);
                        }
                    }
                }
            } catch (CModelException x) {
                ParseLogger.getParseLogger().log(getClass().getName(), x);
            }
        }
        else {
            ParseLogger.getParseLogger().warn("File location not found for ast {}", new Object[]{astTranslationUnit.getContainingFilename()});
        }
        // Fallback type, registered through addType with a null key so the function still gets a
        // non-null return type.
        return DefaultModelRepository.getModelRepository().addType(null, com.allenex.memoria.core.Class.getUnknownClass());
    }

    /**
     * Looks the function up by handle first, so visiting the same definition again updates one
     * GlobalFunction instead of adding a second. A failure in setFunctionModifiers is logged and
     * the namespace, icon and body steps still run.
     */
    private void handleFunctionDefinition(IFunction function) {

        // See if we have already added this global function
        String handle = TypeExtractor.getHandleIdentifier(function);
        GlobalFunction fe = null;
        ModelRepository repository = DefaultModelRepository.getModelRepository();
        
        if (repository.findGlobalFunction(handle) != null) {
            fe = repository.findGlobalFunction(handle);
        } else {
            fe = new GlobalFunction(function.getElementName());
            repository.addGlobalFunction(handle, fe);
        }
        
        try {
            setFunctionModifiers(function, fe);
        } catch (CoreException e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }
        // Nearest enclosing namespace element, or null at file scope. Casting null is harmless,
        // and the cast value is only used inside the null check.
        ICElement namespace = function.getAncestor(ICElement.C_NAMESPACE);
        
        INamespace iNamespace = (INamespace) namespace;
        if (namespace != null) {
            NamespaceVisitor namespaceVisitor = NamespaceVisitor.instance(theFile, astTranslationUnit);
            Namespace ns = namespaceVisitor.addNamespace(iNamespace);
            // Registers the namespace under its own handle and links function and namespace in
            // both directions.
            DefaultModelRepository.getModelRepository().addNamespace(TypeExtractor.getHandleIdentifier(namespace),ns);
            ns.addGlobalFunction(fe);
            fe.setNamespace(ns);
        }
        fe.setIconID(IconRepository.getInstance().repository.putIcon(function));
        addCallsAccesses(function, fe);
    }

    /**
     * Opens the project index, including dependencies and dependents, and builds a fresh
     * FunctionBody under a read lock. When the AST node cannot be found, the function falls back
     * to the unknown file's module and location. The locked flag makes sure only an acquired lock
     * is released. Any exception is logged, so a failing function never stops the visit.
     */
    private void addCallsAccesses(IFunction function,
        GlobalFunction fe) {
        
        IIndex index = null;
        boolean locked = false;
        ICProject project = function.getCProject();
        try {
            index = CCorePlugin.getIndexManager().getIndex(project, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
            try {
                index.acquireReadLock();
                locked = true;
            } catch (InterruptedException e) {
                ParseLogger.getParseLogger().log(getClass().getName(), e);
                // Returns before a FunctionBody is created, so the function keeps any body it
                // already had.
                return;
            }
            // A new body replaces any previous one each time the definition is handled.
            FunctionBody fb = new FunctionBody(fe);
            fe.setFunctionBody(fb);
            
            fb
                    .setEntityType(EntityTypeManager
                            .getEntityTypeForName("entity"));

            // A false result means no usable AST node or a model error, so the function has no
            // real location in theFile.
            if (!collectVariablesAndFindAccesses(index, function, fb, fe)) {
                File file = File.getUnknownFile();
                file.getModule().addFunction(fe);
                fe.setScope(file.getModule());
                fe.setLocation(new Location(File.getUnknownFile()));
                // The same statute value noDefinitionFoundForDeclaration assigns. It overrides the
                // 1 set earlier by setFunctionModifiers.
                fe.setStatute(2);
            } 
        } catch (CoreException e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        } catch (Exception e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }
        finally {
            if (locked) {
                index.releaseReadLock();
            }
        }

    }

    /**
     * Finds the element's AST node and, if it is a definition or simple declaration, extracts
     * comments and walks it with OperationASTVisitor. Returns true only in that case; a node of
     * another kind or a CModelException gives false. With a null body (the declaration path),
     * module membership, location and metrics are skipped, and only comments and the operation
     * walk are applied.
     */
    private boolean collectVariablesAndFindAccesses(IIndex index,
        IFunctionDeclaration function, FunctionBody fb, GlobalFunction fe) {
        
        IASTNodeSelector nodeSelector = 
            astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
        
        try {
            IASTNode astNode = nodeSelector.findEnclosingNode(
                function.getSourceRange().getStartPos(), 
                function.getSourceRange().getLength());
            
            if (astNode != null 
                && (astNode instanceof IASTFunctionDefinition
                    || astNode instanceof IASTSimpleDeclaration)) {
                // Module membership and location are set only for real bodies, because
                // declaration-only functions were already put under the unknown module.
                if(fb != null) {
                    theFile.getModule().addFunction(fe);
                    setLocation(fe, function.getSourceRange());
                    fb.setLocation(fe.getLocation());
                }
                fe.setComments(CommentVisitor.extractComments(
                    astNode.getTranslationUnit(), astNode, theFile));
                OperationASTVisitor operationVisitor = 
                    OperationASTVisitor.instance(
                        function, fe, fb, index, theFile);
                // The walk must finish before the getters below are read, since they report counts
                // gathered during accept.
                astNode.accept(operationVisitor);
                if(fb != null) {
                    fb.setCyclomaticNumber(operationVisitor.getCyclo());
                    fb.setMaxNestingLevel(operationVisitor.getMaxNesting());
                    fb.setNumberOfDecisions(operationVisitor.getNoDecisions());
                    fb.setNumberOfExceptions(operationVisitor.getNoExceptions());
                    fb.setNumberOfExits(operationVisitor.getNoExits());
                    fb.setNumberOfLoops(operationVisitor.getNoLoops());
                    fb.setNumberOfStatements(operationVisitor.getNoStatements());
                }
            } 
            else {
                return false;
            }
        } catch (CModelException x) {
            ParseLogger.getParseLogger().log(getClass().getName(), x);
            return false;
        }
        return true;
    }

    /**
     * Decides whether a declared function has a definition anywhere in the index. The AST node
     * found for the declaration's range is checked as a simple declaration, a declarator or a
     * name. If none of these yields a definition, the index is queried directly. Only when both
     * fail is the function recorded via noDefinitionFoundForDeclaration. Every exception is
     * logged, and the lock is released in finally.
     */
    private void handleFunctionDeclaration(IFunctionDeclaration function) {
        IIndex index = null;
        boolean locked = false;
        try {
            
            ICProject project = function.getCProject();
            index = CCorePlugin.getIndexManager().getIndex(project, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
            index.acquireReadLock();
            locked = true;
            boolean noDefinitionFound = true;
            IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
            IASTNode astNode = nodeSelector.findEnclosingNode(function.getSourceRange().getStartPos(), function.getSourceRange().getLength());
            
            // try finding an implicit name as naive attempt for inline functions
            // defined in header file
            if (astNode == null) {
                astNode = nodeSelector.findEnclosingImplicitName(function.getSourceRange().getStartPos(), function.getSourceRange().getLength());
            }
            
            if (astNode != null) {
                if (astNode instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration def = (IASTSimpleDeclaration) astNode;
                    // The flag is cleared when any declarator in the declaration has a definition;
                    // the declarator name is not compared with this element's name.
                    for (IASTDeclarator declarator : def.getDeclarators()) {
                        if (index.findNames(declarator.getName().resolveBinding(), IIndex.FIND_DEFINITIONS|IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES).length > 0) {
                            noDefinitionFound = false;
                        }
                    }
                }
                if (astNode instanceof IASTDeclarator) {
                    IASTDeclarator declarator = (IASTDeclarator) astNode;
                    if (index.findNames(declarator.getName()
                            .resolveBinding(), IIndex.FIND_DEFINITIONS|IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES).length > 0) {
                        noDefinitionFound = false;
                    }
                }
                if ( astNode instanceof IASTName ) {
                    IASTName name = (IASTName) astNode; 
                    if (index.findNames(name.resolveBinding(), IIndex.FIND_DEFINITIONS|IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES).length > 0) {
                        noDefinitionFound = false;
                    }
                }
            }
            
            // Second attempt, taken when the AST path found nothing: maps the model element
            // straight to an index name and searches definitions of its binding.
            if (noDefinitionFound) {
                IIndexName name = CDTIndexUI.elementToName(index, function);
                if (name != null) {
                    IIndexBinding binding = index.findBinding(name);
                    if (index.findNames(binding, IIndex.FIND_DEFINITIONS|IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES).length > 0)
                        noDefinitionFound = false;
                }
            }

            if (noDefinitionFound) {
                noDefinitionFoundForDeclaration(function, index);
            }
        }
        catch (CoreException ce) { 
            ParseLogger.getParseLogger().log(getClass().getName(), ce);
        } catch (InterruptedException ie) {
            ParseLogger.getParseLogger().log(getClass().getName(), ie);
        }
        catch (Exception e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }
        finally {
            if (locked) {
                index.releaseReadLock();
            }
        }

    }
    
    /**
     * Adds a declaration-only function under the unknown file's module and location, reusing an
     * existing GlobalFunction for the same handle. setFunctionModifiers sets statute 1, so statute
     * 2 is assigned last to win. The AST walk gets a null body, and its boolean result is not
     * used.
     */
    private void noDefinitionFoundForDeclaration(IFunctionDeclaration function, IIndex index) {
        ParseLogger.getParseLogger().warn("No definition found for function declaration {}", new Object[]{function.getElementName()});
        String handle = TypeExtractor.getHandleIdentifier(function);
        GlobalFunction fe = null;
        ModelRepository repository = DefaultModelRepository
                .getModelRepository();

        if (repository.findGlobalFunction(handle) != null) {
            fe = repository.findGlobalFunction(handle);
        } else {
            fe = new GlobalFunction(function.getElementName());
            repository.addGlobalFunction(handle, fe);
        }

        fe.setScope(File.getUnknownFile().getModule());
        fe.setLocation(Location.getUnknownLocation());

        File file = File.getUnknownFile();
        file.getModule().addFunction(fe);

        try {
            setFunctionModifiers(function, fe);
            collectVariablesAndFindAccesses(index, function,null, fe);
        } catch (CoreException e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }
        fe.setStatute(2);
    }

    /**
     * Location spans start to start plus length. For start 120 and length 40 it covers chars 120
     * to 160. The name range uses the identifier offset and length the same way.
     */
    private void setLocation(GlobalFunction fe, ISourceRange sourceRange) {
        fe.setScope(theFile.getModule());
        Location location = new Location(theFile);
        location.setStartChar(sourceRange.getStartPos());
        location.setEndChar(sourceRange.getStartPos() + sourceRange.getLength());
        fe.setLocation(location);
        fe.setNameRange(new NameRange(sourceRange.getIdStartPos(), sourceRange.getIdStartPos() + 
            sourceRange.getIdLength()));
    }

    /**
     * Marks static functions, sets statute 1 and computes the return type. The CModelException
     * from isStatic propagates, and CoreException from type lookup is logged.
     */
    private void setFunctionModifiers(IFunctionDeclaration function,
            GlobalFunction fe) throws CModelException {
        if (function.isStatic())
            fe.setStatic();
        fe.setStatute(1);
        try {
            fe.setReturnType(computeReturnType(function));
        } catch (CoreException e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }
    }

    /**
     * Reuses the single instance but always overwrites both fields, so each call retargets it to a
     * new file and AST.
     */
    public static ICElementVisitor instance(File theFile, IASTTranslationUnit astTranslationUnit) {
        if(instance == null) {
            instance = new GlobalFunctionVisitor();
        }
        initialize(theFile, astTranslationUnit);
        return instance;
    }

    private static void initialize(File theFile, IASTTranslationUnit astTranslationUnit) {
        instance.astTranslationUnit = astTranslationUnit;
        instance.theFile = theFile;
    }
}
