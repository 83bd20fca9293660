/*
 * Records global variables in the shared model repository while the CDT element tree of one file
 * is walked. All callers share one instance, whose current File and AST are set by instance() and
 * whose AST is dropped by clearAST(). A definition is placed in the current file's module with its
 * location, static/const flags, namespace, type, icon and statute 1. A declaration is checked
 * against the AST and the project index, and it is added to the unknown file's module with statute
 * 2 only when no definition is found.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GlobalVariable;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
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
import org.eclipse.cdt.core.model.INamespace;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IVariableDeclaration;
import org.eclipse.core.runtime.CoreException;

/**
 * Visitor for adding global variables to the model.
 */
public class GlobalVariableVisitor implements ICElementVisitor {
    /**
     * Created lazily by instance() or clearAST(). theFile and astTranslationUnit therefore reflect
     * the last instance() call.
     */
    private static GlobalVariableVisitor instance;
    
    private File theFile;
    
    /**
     * handleDeclaration dereferences this without a check, while findType guards against null.
     */
    private IASTTranslationUnit astTranslationUnit;
    
    private GlobalVariableVisitor() {}

    /**
     * Clears only the AST reference; theFile stays as last set.
     */
    public static void clearAST() {
        if(instance == null) {
            instance = new GlobalVariableVisitor();
        }
        instance.astTranslationUnit = null;
    }

    /**
     * Always returns false, so children are not visited. CModelException from handleDefinition
     * propagates to the caller as a CoreException.
     */
    public boolean visit(ICElement element) throws CoreException {
        if(element.getElementType() == ICElement.C_VARIABLE) {
            if(((IVariableDeclaration)element).isActive()) {
                handleDefinition((IVariableDeclaration) element);
            }
        }
        else if(element.getElementType() == ICElement.C_VARIABLE_DECLARATION) {
            if(((IVariableDeclaration)element).isActive()) {
                handleDeclaration((IVariableDeclaration) element);
            }
        }
        return false;
    }
    
    /**
     * Looks for a definition of the declared variable by several routes. First the enclosing AST
     * node is checked as a simple declaration, a declarator or a name. If that fails, the index
     * name for the element is used. Only when every route finds nothing is a statute 2 variable
     * added under the unknown file's module. CoreException and InterruptedException are logged,
     * and the finally block releases the lock if it was taken.
     */
    private void handleDeclaration(IVariableDeclaration element) {
        IIndex index = null;
        boolean locked = false;
        try {
            index = CCorePlugin.getIndexManager().getIndex(element.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
            index.acquireReadLock();
            locked = true;
            boolean noDefinitionFound = true;
            IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
            IASTNode astNode = nodeSelector.findEnclosingNode(element.getSourceRange().getStartPos(), element.getSourceRange().getLength());
            if (astNode != null) {
                if (astNode instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration def = (IASTSimpleDeclaration) astNode;
                    for (IASTDeclarator declarator : def.getDeclarators()) {
                        // Only the declarator whose text equals this element's name is checked.
                        // For "extern int a, b;", visiting b checks just b's declarator.
                        if (declarator.getName().getRawSignature().compareTo(element.getElementName()) == 0) {
                            if (index.findNames(declarator.getName().resolveBinding(), IIndex.FIND_DEFINITIONS|IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES).length > 0) {
                                noDefinitionFound = false;
                            }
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
            
            // Second attempt through the index when the AST route found no definition.
            if (noDefinitionFound) {
                IIndexName name = CDTIndexUI.elementToName(index, element);
                if (name != null) {
                    IIndexBinding binding = index.findBinding(name);
                    if (index.findNames(binding, IIndex.FIND_DEFINITIONS|IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES).length > 0)
                        noDefinitionFound = false;
                }
            }
            
            if (noDefinitionFound) {
                ParseLogger.getParseLogger().warn("No definitions found for variable"+element.getElementName(), new Object[0]);
                String handle = TypeExtractor.getHandleIdentifier(element);
                GlobalVariable variable = null;
                ModelRepository repository = DefaultModelRepository.getModelRepository();
                // The remaining setters act on the object addGlobalVariable returns.
                variable = repository.addGlobalVariable(handle, new GlobalVariable(element
                        .getElementName()));
    
                // leave location null for external variables
                if (element.isStatic())
                    variable.setStatic();
    
                variable.setStatute(2);
                // Falls back to the unknown class when no decl specifier can be found.
                Type type = findType(element);
                variable.setType(type);
    
                File file = File.getUnknownFile();
                variable.setScope(file.getModule());
                file.getModule().addVariable(variable);
            }
        }
        catch (CoreException ce) { 
            ParseLogger.getParseLogger().log(getClass().getName(), ce);
        } catch (InterruptedException ie) {
            ParseLogger.getParseLogger().log(getClass().getName(), ie);
        }
        
        finally {
            // Runs even when an unchecked exception leaves the method, so the index read lock is
            // always released once it has been acquired.
            if (locked) {
                index.releaseReadLock();
            }
        }
        
    }

    /**
     * Adds a defined variable straight into the repository without looking up an existing entry by
     * handle. It builds a Location in theFile whose end is start plus length; for start 50 and
     * length 12 that is chars 50 to 62.
     */
    private void handleDefinition(IVariableDeclaration element) throws CModelException {
        if(!element.isActive()) {
            return;
        }
        GlobalVariable variable = null;
        String handle = TypeExtractor.getHandleIdentifier(element);
        ModelRepository repository = DefaultModelRepository.getModelRepository();
        variable = repository.addGlobalVariable(handle, new GlobalVariable(element.getElementName()));
        Location location = new Location(theFile);
        ISourceRange r = element.getSourceRange();
        location.setEndChar(r.getStartPos()+r.getLength());
        location.setStartChar(r.getStartPos());
        variable.setLocation(location);
        variable.setNameRange(new NameRange(r.getIdStartPos(), r.getIdStartPos() + r.getIdLength()));
        if(element.isStatic())
            variable.setStatic();
        if (element.isConst())
            variable.setFinal();
        
        // Nearest enclosing namespace, or null at file scope. The namespace is linked both ways
        // but not registered in the repository here.
        ICElement namespace = element.getAncestor(ICElement.C_NAMESPACE);
        INamespace iNamespace = (INamespace) namespace;
        if (namespace != null) {
            NamespaceVisitor namespaceVisitor = NamespaceVisitor.instance(theFile, astTranslationUnit);
            Namespace ns = namespaceVisitor.addNamespace(iNamespace);
            ns.addGlobalVariable(variable);
            variable.setNamespace(ns);
        }
        
        // Statute 1 marks a definition seen in the current file, in contrast to the 2 set for
        // declarations without a definition.
        variable.setStatute(1);
        Type type = findType(element);
        variable.setType(type);
        
        variable.setScope(theFile.getModule());
        theFile.getModule().addVariable(variable);
        variable.setIconID(IconRepository.getInstance().repository.putIcon(element));
    }
    
    /**
     * Finds the declaration that owns the variable and returns the type of its first decl
     * specifier. The node for the source range may be the declaration itself, a name two levels
     * below it, or a declarator one level below it. Without an AST, a file location or any of
     * these shapes, the unknown class is returned.
     */
    private Type findType(IVariableDeclaration element) {
        if(astTranslationUnit != null && astTranslationUnit.getFileLocation() != null) {
            IASTFileLocation fileLocation = astTranslationUnit.getFileLocation();
             
            IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(
                fileLocation.getFileName());
            try {
                IASTNode astNode = nodeSelector.findEnclosingNode(
                    element.getSourceRange().getStartPos(), 
                    element.getSourceRange().getLength());
                if(astNode instanceof IASTDeclaration) {
                    IASTDeclaration definition = (IASTDeclaration) astNode;
                    for(IASTNode childNode : definition.getChildren()) {
                        if(childNode instanceof IASTDeclSpecifier) {
                            return TypeExtractor.extractType(
                                    element.getCProject(),
                                    (IASTDeclSpecifier) childNode);                            
                        }
                    }
                }
                // For "int x = 1;" the node may be the name x; its parent is the declarator, and
                // its grandparent is the simple declaration that holds "int".
                if ( astNode instanceof IASTName && astNode.getParent() != null && astNode.getParent().getParent() instanceof IASTDeclaration) {
                    IASTDeclaration definition = (IASTDeclaration) astNode.getParent().getParent();
                    for(IASTNode childNode : definition.getChildren()) {
                        if(childNode instanceof IASTDeclSpecifier) {
                            return TypeExtractor.extractType(
                                    element.getCProject(),
                                    (IASTDeclSpecifier) childNode);                            
                        }
                    }
                }
                // Handles ranges that resolve to the declarator, whose parent is the declaration
                // holding the specifier.
                if ( astNode instanceof IASTDeclarator && astNode.getParent() != null &&  astNode.getParent() instanceof IASTDeclaration) {
                    IASTDeclaration definition = (IASTDeclaration) astNode.getParent();
                    for(IASTNode childNode : definition.getChildren()) {
                        if(childNode instanceof IASTDeclSpecifier) {
                            return TypeExtractor.extractType(
                                    element.getCProject(),
                                    (IASTDeclSpecifier) childNode);                            
                        }
                    }
                }
            } catch (CModelException x) {
                ParseLogger.getParseLogger().log(getClass().getName(), x);
            }
        }
        
        // Reached when no specifier was found or a CModelException was logged. Unlike the function
        // visitor, this value is not passed through addType.
        return com.allenex.memoria.core.Class.getUnknownClass();
    }

    /**
     * Reuses the single instance and always overwrites its file and AST, so every call retargets
     * it.
     */
    public static ICElementVisitor instance(File theFile, IASTTranslationUnit astTranslationUnit) {
        if(instance == null) {
            instance = new GlobalVariableVisitor();
        }
        initialize(theFile, astTranslationUnit);
        return instance;
    }

    private static void initialize(File theFile, IASTTranslationUnit astTranslationUnit) {
        instance.astTranslationUnit = astTranslationUnit;
        instance.theFile = theFile;
    }

}
