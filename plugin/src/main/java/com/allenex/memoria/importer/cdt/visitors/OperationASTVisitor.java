package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelRepository;
import com.allenex.memoria.core.Access;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.Body;
import com.allenex.memoria.core.Call;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Function;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.GlobalVariable;
import com.allenex.memoria.core.LocalVariable;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.LocationWithReceiver;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NamedModelElement;
import com.allenex.memoria.core.Parameter;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.Variable;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.eclipse.cdt.core.dom.ILinkage;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTConditionalExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCatchHandler;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFieldReference;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTForStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTIfStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTQualifiedName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTryBlockStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IFunctionDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.c.CVariable;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPVariable;
import org.eclipse.core.runtime.CoreException;

/**
 * Extends the CDT visitor so that its visit and leave overrides receive the node kinds the
 * constructor switches on; all results live in instance fields, so one object serves one function
 * at a time.
 */
public class OperationASTVisitor extends ASTVisitor {

    /**
     * Cyclomatic number: starts at 1 for the single path through a body and grows by one for each
     * if, case, loop, goto, conditional expression and logical && or || found outside macro
     * expansions.
     */
    private int                                         cyclo           = 1;

    /**
     * Count of statements that do not come from a macro expansion, starting at 1 rather than 0 for
     * every function.
     */
    private int                                         noStatements    = 1;

    /**
     * Raised for if and case statements only; loops are counted separately in noLoops.
     */
    private int                                         noDecisions     = 0;

    private int                                         noLoops         = 0;

    /**
     * Counts return statements; they change neither cyclo nor nesting.
     */
    private int                                         noExits         = 0;

    /**
     * Counts C++ catch handlers.
     */
    private int                                         noExceptions    = 0;

    /**
     * Depth of the nesting statements currently open, raised by updateNestingLevel and lowered in
     * leave(IASTStatement).
     */
    private int                                         currentNesting  = 0;

    /**
     * Highest value currentNesting has reached for the current function.
     */
    private int                                         maxNesting      = 0;

    /**
     * CDT model element of the function being visited; it supplies the project, the handle used to
     * build parameter and local variable ids, and the source container compared in
     * chooseWhichToAdd.
     */
    private IFunctionDeclaration                        function;

    private ICProject                                   project;

    /**
     * Model function that receives the parameters created in visit(IASTParameterDeclaration), and
     * whose file gives their locations.
     */
    private Function                                    theFunction;

    /**
     * CDT index queried for the definitions and declarations of each referenced binding.
     */
    private IIndex                                      index;

    /**
     * Model file of the function; addUsedIncludeFile links other files to it.
     */
    private File                                        theFile;

    /**
     * The one shared visitor, created on the first instance(...) call and reused afterwards.
     */
    private static OperationASTVisitor                  instance;

    /**
     * Per-function cache that gives each callee one Call object per visited body; later uses only
     * add instances to it.
     */
    private HashMap<Function, Call>                     calls;

    /**
     * Per-function cache that gives one Access object per accessed variable, parameter or
     * attribute.
     */
    private HashMap<Variable, Access>                   accesses;

    /**
     * Local variables declared in the body, keyed by the file location of their declarator;
     * addLocalVariableAccess looks them up through the declarator it finds from a binding's
     * definition.
     */
    private HashMap<IASTFileLocation, Variable>         localVariables;

    /**
     * Parameters of the function, keyed by their raw source name, as looked up in
     * handleVariableAccess for IParameter bindings.
     */
    private HashMap<String, Variable>                   parameters;

    /**
     * Model body that calls, accesses and local variables are attached to; when it is null, no
     * call or access is recorded and declared locals are not attached to any body.
     */
    private FunctionBody                                functionBody;

    /**
     * Receiver-tracking state for the name being visited; null when no member expression is
     * pending.
     */
    private States                                      state           = null;

    /**
     * HAVE_V_or_M_TARGET: the current name owns a member expression and its element is about to
     * become the receiver. HAVE_V_or_M_TARGET2: that owner's handler did not move the state, so
     * the member gets an unknown receiver. HAVE_V_TARGET and HAVE_M_TARGET: the receiver is held
     * in targetVar or targetFunc.
     */
    private enum States {
        HAVE_V_or_M_TARGET, HAVE_V_or_M_TARGET2, HAVE_V_TARGET, HAVE_M_TARGET
    };

    /**
     * Function or method whose call result owns the next member name, as getObj in getObj().x;
     * addCall or addAccess uses it and clears it.
     */
    private Function                                    targetFunc;

    /**
     * Variable, parameter or attribute that owns the next member name, as a in a.b; addCall or
     * addAccess uses it and clears it.
     */
    private Variable                                    targetVar;

    /**
     * NO_RECEIVER while a name is handled, THIS_SUPER_RECEIVER when the owner is a literal such as
     * this, and null after a handler has made the name a receiver.
     */
    private Location.Kind                               kind            = null;

    /**
     * Private, so the only way to get a visitor is instance(...). It switches on the four node
     * kinds whose visit methods are overridden; without these flags CDT's ASTVisitor would not
     * call them.
     */
    private OperationASTVisitor() {
        shouldVisitParameterDeclarations = true;
        shouldVisitStatements = true;
        shouldVisitExpressions = true;
        shouldVisitNames = true;
    }

    /**
     * Handles each referenced name in three steps: it updates the receiver state from the name's
     * place in the tree, dispatches on the binding kind to record a call or an access, and finally
     * drops a pending receiver that this name did not use.
     */
    @Override
    public int visit(IASTName name) {
        IBinding binding = name.resolveBinding();
        NamedModelElement element = null;
        // Only references are recorded, so declarations of a name are ignored; a qualified name
        // such as ns::f is skipped as a whole here.
        if (name.isReference() && !(name instanceof ICPPASTQualifiedName)) {
            if (binding instanceof ICPPMethod || binding instanceof IVariable || binding instanceof IFunction) {
                // Reset for each name; only the literal-owner case below changes it, or a handler
                // that makes this name a receiver clears it.
                kind = Location.Kind.NO_RECEIVER;
                // The previous owner name left the state unchanged because its handler recorded no
                // element, so this member name is recorded with an unknown receiver.
                if (state == States.HAVE_V_or_M_TARGET) {
                    state = States.HAVE_V_or_M_TARGET2;
                }

                // Remembers the receiver that was pending before this name is handled; the check
                // at the end compares it with what remains afterwards.
                if (targetVar != null) {
                    element = targetVar;
                }
                else
                    if (targetFunc != null) {
                        element = targetFunc;
                    }

                IASTNode parent = name.getParent();
                if (parent != null) {
                    // A member accessed through a literal owner, as this->x is in CDT's C++ AST,
                    // gets the this/super kind instead of a receiver element.
                    if (parent instanceof ICPPASTFieldReference
                            && ((ICPPASTFieldReference) parent).getFieldOwner() instanceof ICPPASTLiteralExpression)
                    {
                        kind = Location.Kind.THIS_SUPER_RECEIVER;
                    }
                    else {
                        // The name usually sits in an id expression. If the node above that is a
                        // field reference, the element named here owns the following member, e.g.
                        // a in a.b, or b in a.b.c.
                        parent = parent.getParent();
                        if (parent != null && parent instanceof ICPPASTFieldReference) {
                            state = States.HAVE_V_or_M_TARGET;
                        }
                        else
                            if (parent != null && parent instanceof ICPPASTFunctionCallExpression) {
                                // The same test one level higher covers a call used as owner, e.g.
                                // getObj in getObj().x, where the name sits inside the call
                                // expression.
                                parent = parent.getParent();
                                if (parent != null && parent instanceof ICPPASTFieldReference) {
                                    state = States.HAVE_V_or_M_TARGET;
                                }
                            }
                    }
                }
            }

            // ICPPMethod is tested before IFunction because a C++ method binding is also a
            // function binding.
            if (binding instanceof ICPPMethod) {
                handleMethodCall(binding, name);
            }
            else
                if (binding instanceof IFunction) {
                    handleFunctionCall(binding, name);
                }
                else
                    if (binding instanceof IVariable) {
                        handleVariableAccess(binding, name);
                    }
                    else
                        if (binding instanceof IProblemBinding) {
                            handleProblemBinding(binding, name);
                        }

        }

        // If the receiver that was pending at the start is still set, this name did not use it, so
        // the whole member chain is dropped. A receiver that a handler used or replaced no longer
        // matches, and it is kept.
        if (element != null && (element == targetFunc || element == targetVar)) {
            targetFunc = null;
            targetVar = null;
            state = null;
        }

        return ASTVisitor.PROCESS_CONTINUE;
    }

    /**
     * Links theFile to every file that declares the binding, creating a model File keyed by the
     * translation unit's handle the first time one is met; the function's own file is never linked
     * to itself. An index error is printed and ends the loop.
     */
    @SuppressWarnings("unused")
    private void addUsedIncludeFile(IBinding binding) {
        try {
            IIndexName[] findDeclarations = index.findDeclarations(binding);

            for (IIndexName name : findDeclarations) {
                IIndexFile file = name.getFile();
                ITranslationUnit lookin = CoreModelUtil.findTranslationUnitForLocation(file.getLocation(),
                        function.getCProject());
                File includeFile = DefaultModelRepository.getModelRepository().findFile(
                        TypeExtractor.getHandleIdentifier(lookin));
                if (includeFile == null) {
                    includeFile = DefaultModelRepository.getModelRepository().addFile(
                            TypeExtractor.getHandleIdentifier(lookin),
                            new File(lookin.getResource().getProjectRelativePath().toPortableString(), lookin
                                    .getElementName()));
                }
                if (!theFile.equals(includeFile)) {
                    theFile.addUsedInclude(includeFile);
                }
            }

        }
        catch (CoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles names CDT could not resolve uniquely by trying the problem's candidate bindings in
     * order with the same dispatch as visit(IASTName). If no candidate is a method, function or
     * variable and the name is in call position, an unknown call named by the name's text is
     * recorded over the name's offset and length.
     */
    private void handleProblemBinding(IBinding binding, IASTName name) {
        IProblemBinding problemBinding = (IProblemBinding) binding;
        IBinding[] candidateBindings = problemBinding.getCandidateBindings();
        boolean added = false;
        // only the first usable candidate is taken
        for (IBinding iBinding : candidateBindings) {
            if (iBinding instanceof ICPPMethod) {
                handleMethodCall(iBinding, name);
                added = true;
                break;
            }
            else
                if (iBinding instanceof IFunction) {
                    handleFunctionCall(iBinding, name);
                    added = true;
                    break;
                }
                else
                    if (iBinding instanceof IVariable) {
                        handleVariableAccess(iBinding, name);
                        added = true;
                        break;
                    }
        }
        if (!added && functionCall(name)) {
            addUnknownFunctionCall(functionBody, name.toString(), name.getFileLocation().getNodeOffset(), name
                    .getFileLocation().getNodeLength());
        }

    }

    /**
     * C++ class members try declarations before definitions. Other bindings try definitions first. The first
     * non-empty result is recorded and the method returns. Local and parameter handling below runs
     * only when the index finds nothing.
     */
    private void handleVariableAccess(IBinding binding, IASTName name) {
        try {
            // C++ class members: look for declarations first, then definitions
            if (binding.getLinkage().getLinkageID() == ILinkage.CPP_LINKAGE_ID
                    && binding.getOwner() instanceof ICPPClassType) {

                IIndexName[] findNames = index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
                if (findNames.length >= 1) {
                    chooseWhichToAdd(findNames, function, functionBody, name.getFileLocation().getNodeOffset(), name
                            .getFileLocation().getNodeLength());
                    return;
                }
                else
                    if (findNames.length == 0) {
                        findNames = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
                        if (findNames.length >= 1) {
                            chooseWhichToAdd(findNames, function, functionBody, name.getFileLocation().getNodeOffset(),
                                    name.getFileLocation().getNodeLength());
                            return;
                        }

                    }
            }
            // everything else: look for definitions first, then declarations
            else {
                IIndexName[] findDefinitions = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
                if (findDefinitions.length >= 1) {
                    chooseWhichToAdd(findDefinitions, function, functionBody, name.getFileLocation().getNodeOffset(),
                            name.getFileLocation().getNodeLength());
                    return;
                }

                else
                    if (findDefinitions.length == 0) {
                        IIndexName[] findDeclarations = index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

                        if (findDeclarations.length >= 1) {
                            chooseWhichToAdd(findDeclarations, function, functionBody, name.getFileLocation()
                                    .getNodeOffset(), name.getFileLocation().getNodeLength());
                            return;
                        }
                    }
            }

            // Fallback for bindings the index does not know. C++ and C variables are matched to
            // locals through the node of their definition, and a variable without a definition
            // node records nothing.
            if (binding instanceof CPPVariable) {
                CPPVariable cppVariable = (CPPVariable) binding;
                IASTNode definition = cppVariable.getDefinition();
                if (definition != null) {
                    addLocalVariableAccess(name, definition);
                }
            }
            else
                if (binding instanceof CVariable) {
                    CVariable cVariable = (CVariable) binding;
                    IASTNode definition = cVariable.getDefinition();
                    if (definition != null) {
                        addLocalVariableAccess(name, definition);
                    }
                }
                else
                    if (binding instanceof IParameter) {
                        // Parameters are matched by name only, against the names that
                        // visit(IASTParameterDeclaration) collected for this function.
                        Variable parameter = parameters.get(binding.getName());
                        if (parameter != null && functionBody != null) {
                            Access access = getAccess(parameter);
                            Location loc = new Location(functionBody.getLocation().getFile(),
                                    Location.Kind.NO_RECEIVER);
                            loc.setStartChar(name.getFileLocation().getNodeOffset());
                            // The recorded range spans the parameter's name length from the
                            // reference offset, e.g. a reference to count at offset 200 gives 200
                            // to 205.
                            loc.setEndChar(name.getFileLocation().getNodeOffset() + parameter.getName().length());
                            access.addInstance(loc, 1);
                            // A parameter that owns a member expression becomes the receiver of
                            // the next name, as in p.x.
                            if (state != null && state == States.HAVE_V_or_M_TARGET) {
                                targetVar = parameter;
                                state = States.HAVE_V_TARGET;
                                targetFunc = null;
                                kind = null;
                            }
                        }
                    }

        }

        catch (CoreException e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }
    }

    /**
     * Maps a definition node back to the LocalVariable created in visit(IASTStatement). The
     * definition's parent declarator, when it belongs to a simple declaration, supplies the file
     * location used as the key. Only declarations already met in this body are found; other
     * definitions, such as a parameter's, record nothing.
     */
    private void addLocalVariableAccess(IASTName name, IASTNode definition) {
        if (definition.getParent() instanceof IASTDeclarator) {
            IASTDeclarator declarator = (IASTDeclarator) definition.getParent();
            IASTNode definitionParent = declarator.getParent();
            if (definitionParent instanceof IASTSimpleDeclaration) {
                IASTFileLocation fileLocation = declarator.getFileLocation();
                Variable variable = localVariables.get(fileLocation);
                if (variable != null && functionBody != null) {
                    Access access = getAccess(variable);
                    Location loc = new Location(functionBody.getLocation().getFile(), Location.Kind.NO_RECEIVER);
                    loc.setStartChar(name.getFileLocation().getNodeOffset());
                    // The range end uses the variable's name length, the same as for parameters in
                    // handleVariableAccess.
                    loc.setEndChar(name.getFileLocation().getNodeOffset() + variable.getName().length());
                    access.addInstance(loc, 1);
                    if (state != null && state == States.HAVE_V_or_M_TARGET) {
                        targetVar = variable;
                        state = States.HAVE_V_TARGET;
                        targetFunc = null;
                        kind = null;
                    }
                }
            }
        }

    }

    /**
     * Free functions prefer definitions, then declarations. An unknown call is recorded only when both are
     * empty and the name is a callee. Without a function body nothing is recorded.
     */
    private void handleFunctionCall(IBinding binding, IASTName name) {

        // Determine where is the prototype or definition of this function
        if (functionBody != null)
            try {
                IIndexName[] findDefinitions = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
                if (findDefinitions.length >= 1) {
                    chooseWhichToAdd(findDefinitions, function, functionBody, name.getFileLocation().getNodeOffset(),
                            name.getFileLocation().getNodeLength());
                }

                else
                    if (findDefinitions.length == 0) {

                        IIndexName[] findDeclarations = index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

                        if (findDeclarations.length >= 1) {
                            chooseWhichToAdd(findDeclarations, function, functionBody, name.getFileLocation()
                                    .getNodeOffset(), name.getFileLocation().getNodeLength());
                        }
                        else
                            if (functionCall(name)) {
                                addUnknownFunctionCall(functionBody, name.toString(), name.getFileLocation()
                                        .getNodeOffset(), name.getFileLocation().getNodeLength());
                            }

                    }

            }
            catch (CoreException e) {
                ParseLogger.getParseLogger().log(getClass().getName(), e);
            }

    }

    /**
     * Methods prefer declarations, then definitions. This is the reverse of handleFunctionCall.
     */
    private void handleMethodCall(IBinding binding, IASTName name) {

        // Determine where is the prototype or definition of this method
        if (functionBody != null)
            try {

                IIndexName[] findDeclarations = index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

                if (findDeclarations.length >= 1) {
                    chooseWhichToAdd(findDeclarations, function, functionBody, name.getFileLocation().getNodeOffset(),
                            name.getFileLocation().getNodeLength());
                }

                else
                    if (findDeclarations.length == 0) {

                        IIndexName[] findDefinitions = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
                        if (findDefinitions.length >= 1) {
                            chooseWhichToAdd(findDefinitions, function, functionBody, name.getFileLocation()
                                    .getNodeOffset(), name.getFileLocation().getNodeLength());
                        }
                        else
                            if (functionCall(name)) {
                                addUnknownFunctionCall(functionBody, name.toString(), name.getFileLocation()
                                        .getNodeOffset(), name.getFileLocation().getNodeLength());
                            }

                    }

            }
            catch (CoreException e) {
                ParseLogger.getParseLogger().log(getClass().getName(), e);
            }

    }

    /**
     * True when the name's grandparent is a call expression, as for f in f(x), where f sits in an
     * id expression directly under the call.
     */
    private boolean functionCall(IASTName name) {
        if (name.getParent().getParent() instanceof IASTFunctionCallExpression) {
            return true;
        }
        return false;
    }

    /**
     * Records a call to the repository's placeholder function for this name text, registers it as
     * a global function under that text, and spans offset to offset plus length, e.g. 150 and 4
     * give 150 to 154. It clears the receiver state so that a pending owner does not carry past
     * this call.
     */
    private void addUnknownFunctionCall(FunctionBody toFunction, String name, int offset, int length) {
        if (functionBody != null) {
            DefaultModelRepository repository = DefaultModelRepository.getModelRepository();
            Function unknownFunction = repository.getUnknownFunction(name);
            repository.addGlobalFunction(name, (GlobalFunction) unknownFunction);
            Call call = getCall(unknownFunction);
            Location loc = new Location(toFunction.getLocation().getFile());
            loc.setStartChar(offset);
            loc.setEndChar(offset + length);

            call.addInstance(loc);
            state = null;
            targetFunc = null;
            targetVar = null;
        }

    }

    /**
     * Picks one index name out of the candidates and maps it to a CDT model element through the
     * translation unit at its file. It hands that element to addToModel, or records an unknown
     * call when the element at that offset has a different name. Every caller passes a non-empty
     * array and the current function as functionDefinition. A file with no translation unit in the
     * project, or a null scope, only logs a warning.
     */
    private void chooseWhichToAdd(IIndexName[] foundDefinitions, IFunctionDeclaration functionDefinition, Body scope,
            int start, int length) {
        try {
            ArrayList<IIndexName> foundDefsArray = new ArrayList<IIndexName>();

            for (IIndexName iIndexName : foundDefinitions) {
                foundDefsArray.add(iIndexName);
            }

            IIndexName addDefName = null;

            // A single candidate is taken as it is; when there are several, the filter below
            // narrows them.
            if (foundDefsArray.size() == 1) {
                addDefName = foundDefsArray.get(0);
            }
            else
                if (foundDefsArray.size() != 0) {

                    // Drop candidates lying in another source container than the current function
                    for (int i = 0; i < foundDefinitions.length; i++) {
                        IIndexName iIndexName = foundDefinitions[i];
                        IIndexFile file = iIndexName.getFile();

                        ITranslationUnit lookin = CoreModelUtil.findTranslationUnitForLocation(file.getLocation(),
                                function.getCProject());
                        if (lookin != null) {
                            ICElement element = lookin.getElementAtOffset(foundDefinitions[i].getFileLocation()
                                    .getNodeOffset());
                            if (element != null && element.getAncestor(ICElement.C_CCONTAINER) != null) {
                                if (!(element.getAncestor(ICElement.C_CCONTAINER).getPath()).equals(function
                                        .getAncestor(ICElement.C_CCONTAINER).getPath())) {
                                    // in other container
                                    if (foundDefsArray.size() > 1) {
                                        // The size check keeps at least one candidate. With three
                                        // candidates that all lie in other containers, the first
                                        // two are removed and the third survives to be chosen.
                                        foundDefsArray.remove(foundDefinitions[i]);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    addDefName = foundDefinitions[0];
                }

            // After filtering, the first remaining candidate wins. For example, if c1 lies in
            // another container and c2 and c3 in the same one, c1 is dropped and c2 is used.
            if (foundDefsArray.size() >= 1) {
                addDefName = foundDefsArray.get(0);
            }
            else {
                addDefName = foundDefinitions[0];
            }

            IIndexFile file = addDefName.getFile();

            ITranslationUnit lookin = CoreModelUtil.findTranslationUnitForLocation(file.getLocation(),
                    functionDefinition.getCProject());

            if (lookin != null && scope != null) {
                boolean library = false;
                //Check if it is library or not
                if (lookin.getAncestor(ICElement.C_VCONTAINER) != null) {
                    library = true;
                }
                ICElement element = lookin.getElementAtOffset(addDefName.getNodeOffset());
                // The element at the candidate's offset must carry the candidate's simple name; if
                // it does not, the text of the index name is used for an unknown call instead.
                if (element != null && element.getElementName().compareTo(new String(addDefName.getSimpleID())) == 0) {
                    addToModel(addDefName, functionDefinition, scope, start, length, lookin, library, element);
                }
                else {
                    // no matching model element: record it as an unknown function
                    addUnknownFunctionCall(functionBody, addDefName.toString(), start, length);
                }

            }
            else {
                ParseLogger.getParseLogger().log(Level.WARNING,
                        "findTranslationUnitForLocation returned null for " + file.getLocation().getFullPath());
            }

        }
        catch (CoreException e) {
            ParseLogger.getParseLogger().log(getClass().getName(), e);
        }

    }

    /**
     * Finds or creates the model element for the CDT element kind. Methods, constructors and
     * destructors become a Method and a call; free functions become a GlobalFunction and a call;
     * fields become an Attribute and an access; and variables become a GlobalVariable and an
     * access. Each element kind falls in at most one group, so at most one record is made, and
     * other kinds record nothing. Elements are keyed by TypeExtractor's handle, so repeated
     * references reuse one element.
     */
    private void addToModel(IIndexName addDefName, IFunctionDeclaration functionDefinition, Body scope, int start,
            int length, ITranslationUnit lookin, boolean library, ICElement element) throws CModelException {
        if (element != null) {
            if (element.getElementType() == ICElement.C_METHOD || element.getElementType() == ICElement.C_METHOD_DECLARATION
                    || element.getElementType() == ICElement.C_CLASS_CTOR
                    || element.getElementType() == ICElement.C_CLASS_DTOR) {
                ModelRepository repository = DefaultModelRepository.getModelRepository();
                Method method = repository.findMethod(TypeExtractor.getHandleIdentifier(element));
                if (method == null) {
                    String elementName = element.getElementName();
                    // Only the part after the last colon names the method, e.g. ns::Shape::area
                    // gives area; a name without a colon stays whole, because lastIndexOf returns
                    // -1.
                    elementName = elementName.substring(elementName.lastIndexOf(":") + 1, elementName.length());
                    method = new Method(elementName);
                    repository.addMethod(TypeExtractor.getHandleIdentifier(element), method);
                    // Only an element created here and found in library code is moved under the
                    // unknown class with statute 2; elements already in the repository keep the
                    // scope they had.
                    if (library) {
                        method.setStatute(2);
                        method.setScope(com.allenex.memoria.core.Class.getUnknownClass());
                        com.allenex.memoria.core.Class.getUnknownClass().addMethod(method);
                    }
                }
                addCall(functionDefinition, scope, start, length, element, method);
            }
            if (element.getElementType() == ICElement.C_FUNCTION || element.getElementType() == ICElement.C_FUNCTION_DECLARATION) {
                ModelRepository repository = DefaultModelRepository.getModelRepository();
                GlobalFunction method = repository.findGlobalFunction(TypeExtractor.getHandleIdentifier(element));
                if (method == null) {
                    method = new GlobalFunction(element.getElementName());
                    repository.addGlobalFunction(TypeExtractor.getHandleIdentifier(element), method);
                    if (library) {
                        method.setStatute(2);
                        method.setScope(File.getUnknownFile().getModule());
                        File.getUnknownFile().getModule().addFunction(method);
                    }
                }
                addCall(functionDefinition, scope, start, length, element, method);
            }
            if (element.getElementType() == ICElement.C_FIELD) {
                ModelRepository repository = DefaultModelRepository.getModelRepository();
                Attribute variable = repository.findAttribute(TypeExtractor.getHandleIdentifier(element));
                if (variable == null) {
                    variable = new Attribute(element.getElementName());
                    repository.addAttribute(TypeExtractor.getHandleIdentifier(element), variable);
                    if (library) {
                        variable.setStatute(2);
                        variable.setScope(com.allenex.memoria.core.Class.getUnknownClass());
                        com.allenex.memoria.core.Class.getUnknownClass().addAttribute(variable);
                    }

                }
                addAccess(functionDefinition, scope, start, length, element, repository, variable);

            }
            // Global variables follow the same find-or-create steps, and library ones are placed
            // in the unknown file's module.
            if (element.getElementType() == ICElement.C_VARIABLE || element.getElementType() == ICElement.C_VARIABLE_DECLARATION) {

                ModelRepository repository = DefaultModelRepository.getModelRepository();
                GlobalVariable variable = repository.findGlobalVariable(TypeExtractor.getHandleIdentifier(element));
                if (variable == null) {
                    variable = new GlobalVariable(element.getElementName());
                    repository.addGlobalVariable(TypeExtractor.getHandleIdentifier(element), variable);
                    if (library) {
                        variable.setStatute(2);
                        variable.setScope(File.getUnknownFile().getModule());
                        File.getUnknownFile().getModule().addVariable(variable);

                    }

                }
                addAccess(functionDefinition, scope, start, length, element, repository, variable);

            }

        }

        else {
            ParseLogger.getParseLogger().log(
                    Level.WARNING,
                    "Declaration " + addDefName + " not found in file " + lookin.getLocation() + " it has no. of children "
                            + lookin.getChildren().length);
        }

    }

    /**
     * Records one access instance for the variable over start to start plus length. Only Attribute
     * accesses look at the receiver state, in this order: a set kind other than NO_RECEIVER, then
     * a receiver function, then a receiver variable, then an owner with no element, which gives
     * UNKNOWN_RECEIVER. A receiver used here is cleared, and non-attribute variables keep
     * NO_RECEIVER.
     */
    private void addAccess(IFunctionDeclaration functionDefinition, Body scope, int start, int length,
            ICElement element, ModelRepository repository, Variable variable) {
        Access access = getAccess(variable);
        // add instance
        Location loc = new Location(scope.getLocation().getFile(), Location.Kind.NO_RECEIVER);
        if (variable instanceof Attribute) {
            if (kind != null && kind != Location.Kind.NO_RECEIVER) {
                loc = new Location(scope.getLocation().getFile(), kind);
            }
            else
                if (targetFunc != null && targetVar == null) {
                    // Example: for getObj().x, getObj was recorded first and left in targetFunc,
                    // so x is stored with getObj as its receiver.
                    loc = new LocationWithReceiver(scope.getLocation().getFile(), targetFunc, variable);
                    targetFunc = null;
                }
                else
                    if (targetVar != null && targetFunc == null) {
                        loc = new LocationWithReceiver(scope.getLocation().getFile(), targetVar, variable);
                        targetVar = null;
                    }
                    else
                        if (state == States.HAVE_V_or_M_TARGET2) {
                            loc = new Location(scope.getLocation().getFile(), Location.Kind.UNKNOWN_RECEIVER);
                        }

        }
        loc.setStartChar(start);
        loc.setEndChar(start + length);
        access.addInstance(loc, 1);
        // When the current name owns a member, the variable becomes targetVar for the next name,
        // and kind is cleared so it does not override that receiver.
        if (state != null && state == States.HAVE_V_or_M_TARGET) {
            targetVar = variable;
            state = States.HAVE_V_TARGET;
            targetFunc = null;
            kind = null;
        }
    }

    /**
     * Works like addAccess but for calls: only Method callees consult the receiver state, and a
     * callee that owns a member becomes targetFunc with state HAVE_M_TARGET.
     */
    private void addCall(IFunctionDeclaration functionDefinition, Body scope, int start, int length,
            ICElement element, Function function) {
        Call call = getCall(function);
        // add instance
        Location loc = new Location(scope.getLocation().getFile(), Location.Kind.NO_RECEIVER);
        if (function instanceof Method) {
            if (kind != null && kind != Location.Kind.NO_RECEIVER) {
                loc = new Location(scope.getLocation().getFile(), kind);
            }
            else
                if (targetFunc != null && targetVar == null) {
                    loc = new LocationWithReceiver(scope.getLocation().getFile(), targetFunc, function);
                    targetFunc = null;
                }
                else
                    if (targetVar != null && targetFunc == null) {
                        // Example: in a.draw(), a was recorded first as targetVar, so draw is
                        // stored with a as its receiver and targetVar is cleared.
                        loc = new LocationWithReceiver(scope.getLocation().getFile(), targetVar, function);
                        targetVar = null;
                    }
                    else
                        if (state == States.HAVE_V_or_M_TARGET2) {
                            loc = new Location(scope.getLocation().getFile(), Location.Kind.UNKNOWN_RECEIVER);
                        }

        }
        loc.setStartChar(start);
        loc.setEndChar(start + length);
        call.addInstance(loc);
        if (state != null && state == States.HAVE_V_or_M_TARGET) {
            targetFunc = function;
            state = States.HAVE_M_TARGET;
            targetVar = null;
            kind = null;
        }
    }

    /**
     * Counts the statement, then creates a LocalVariable for each declarator of a declaration
     * statement and registers it in the repository, the function body and localVariables.
     * Declarations are recorded even for statements from macro expansions, because only the
     * counting skips those.
     */
    @Override
    public int visit(IASTStatement statement) {

        countCYCLO(statement);

        if (statement instanceof IASTDeclarationStatement) {
            IASTDeclarationStatement declaration = (IASTDeclarationStatement) statement;
            IASTNode[] children = declaration.getChildren();
            for (IASTNode node : children) {
                if (node instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration simple = (IASTSimpleDeclaration) node;
                    IASTDeclarator[] declarators = simple.getDeclarators();
                    for (IASTDeclarator decl : declarators) {
                        IASTNode parent = decl.getParent();
                        if (parent instanceof IASTSimpleDeclaration) {
                            IASTSimpleDeclaration parentDeclaration = (IASTSimpleDeclaration) parent;
                            IASTDeclSpecifier declSpecifier = parentDeclaration.getDeclSpecifier();
                            Type type = TypeExtractor.extractType(project, declSpecifier);
                            // create variable
                            IASTFileLocation fileLocation = decl.getFileLocation();
                            String handle = TypeExtractor.getHandleIdentifier(function);
                            // The id joins the function's handle, the raw name and the declarator
                            // offset, so two locals named i in different blocks get different ids,
                            // e.g. i at offsets 120 and 340.
                            String id = handle + "_LOCAL_VAR_" + decl.getName().getRawSignature() + "_OFFSET_"
                                    + fileLocation.getNodeOffset();
                            // The instance the repository returns, not the one passed in, is the
                            // one configured below.
                            LocalVariable variable = DefaultModelRepository.getModelRepository().addLocalVariable(id,
                                    new LocalVariable(decl.getName().getRawSignature()));
                            if (functionBody != null) {
                                variable.setScope(functionBody.getScope());
                                functionBody.addLocalVar(variable);
                                Location location = new Location(functionBody.getLocation().getFile());
                                location.setEndChar(fileLocation.getNodeOffset() + fileLocation.getNodeLength());
                                location.setStartChar(fileLocation.getNodeOffset());
                                variable.setLocation(location);
                            }
                            else {
                                ParseLogger.getParseLogger().log(
                                        Level.WARNING,
                                        "Operation " + TypeExtractor.getHandleIdentifier(function)
                                                + " is supposed to be a declaration, but has statement"
                                                + statement.getRawSignature());
                            }

                            // The type, statute 1 and the lookup entry are set whether or not a
                            // function body exists.
                            variable.setType(type);
                            variable.setStatute(1);
                            localVariables.put(fileLocation, variable);
                        }
                    }
                }
            }
        }

        return PROCESS_CONTINUE;
    }

    /**
     * Reports a node whose first location is a macro expansion; such nodes are left out of every
     * count and of the nesting depth.
     */
    private boolean checkIfNodeIsNotAccepted(IASTNode statement) {
        if (statement.getNodeLocations().length > 0 && statement.getNodeLocations()[0] instanceof IASTMacroExpansionLocation) {
            return true;
        }
        return false;
    }

    /**
     * Raises the counters for one statement. Every accepted statement is counted, and branching
     * and looping statements also raise cyclo and open a nesting level, which leave(IASTStatement)
     * closes. Example: if (a) { while (b) { } } gives cyclo 3, one decision, one loop and a
     * maximum nesting of 2.
     */
    private int countCYCLO(IASTStatement statement) {
        // Nodes inside macro expansions are skipped.
        if (checkIfNodeIsNotAccepted(statement))
            return PROCESS_CONTINUE;

        noStatements++;

        if (statement instanceof IASTIfStatement) {
            cyclo++;
            noDecisions++;
            updateNestingLevel();
        }
        else
            if (statement instanceof IASTCaseStatement) {
                cyclo++;
                noDecisions++;
                updateNestingLevel();
            }
            else
                if (statement instanceof IASTForStatement) {
                    cyclo++;
                    noLoops++;
                    updateNestingLevel();
                }
                else
                    if (statement instanceof IASTDoStatement) {
                        cyclo++;
                        noLoops++;
                        updateNestingLevel();
                    }
                    else
                        if (statement instanceof IASTWhileStatement) {
                            cyclo++;
                            noLoops++;
                            updateNestingLevel();
                        }
                        else
                            if (statement instanceof IASTGotoStatement) {
                                // A goto adds a path and a nesting level but counts as neither a
                                // decision nor a loop.
                                cyclo++;
                                updateNestingLevel();
                            }
                            else
                                if (statement instanceof ICPPASTForStatement) {
                                    cyclo++;
                                    noLoops++;
                                    updateNestingLevel();
                                }
                                else
                                    if (statement instanceof ICPPASTIfStatement) {
                                        cyclo++;
                                        noDecisions++;
                                        updateNestingLevel();
                                    }
                                    else
                                        if (statement instanceof IASTReturnStatement) {
                                            // Returns count as exits without changing cyclo or
                                            // nesting.
                                            noExits++;
                                        }
                                        else
                                            if (statement instanceof ICPPASTCatchHandler) {
                                                noExceptions++;
                                                updateNestingLevel();
                                            }
                                            else
                                                if (statement instanceof ICPPASTTryBlockStatement) {
                                                    // A try block only opens a nesting level; its
                                                    // handlers are counted as exceptions.
                                                    updateNestingLevel();
                                                }

        return PROCESS_CONTINUE;
    }

    /**
     * Opens one nesting level and keeps maxNesting as the running maximum, e.g. levels 1, 2, 1, 2,
     * 3 leave maxNesting at 3.
     */
    private void updateNestingLevel() {
        currentNesting++;
        if (currentNesting > maxNesting) {
            maxNesting = currentNesting;
        }
    }

    /**
     * Closes the nesting levels opened in countCYCLO, skipping the same macro-expanded statements
     * that countCYCLO skipped.
     */
    @Override
    public int leave(IASTStatement statement) {
        if (checkIfNodeIsNotAccepted(statement))
            return PROCESS_CONTINUE;

        // The statement kinds that called updateNestingLevel, except case, close their level
        // directly on leave.
        if (statement instanceof IASTIfStatement || statement instanceof IASTForStatement
                || statement instanceof IASTDoStatement || statement instanceof IASTWhileStatement
                || statement instanceof IASTGotoStatement || statement instanceof ICPPASTForStatement
                || statement instanceof ICPPASTIfStatement || statement instanceof ICPPASTCatchHandler
                || statement instanceof ICPPASTTryBlockStatement) {
            currentNesting--;
        }
            // A case label's level covers the statement that follows it. It is closed here only
            // when the label is the last child or is followed straight by another case label;
            // otherwise it closes on leaving the next statement.
            if (statement instanceof IASTCaseStatement) {
                IASTNode parentStatement = statement.getParent();
                IASTNode[] children = parentStatement.getChildren();
                for (int i = 0; i < children.length; i++) {
                    if (children[i].equals(statement)) {
                        if (i == children.length - 1) {
                            currentNesting--;
                        }
                        else {
                            if (children[i + 1] instanceof IASTCaseStatement) {
                                currentNesting--;
                            }
                        }
                    }
                }

            }

            else {

                // For any other statement, the level of a case label directly before it among its
                // siblings is closed, e.g. in case 1: f(); g(); the level closes after f(), not
                // after g().
                IASTNode parentStatement = statement.getParent();
                IASTNode[] children = parentStatement.getChildren();
                if (children.length > 1) {
                    for (int i = 1; i < children.length; i++) {
                        if (children[i].equals(statement)) {
                            if (children[i - 1] instanceof IASTCaseStatement) {
                                currentNesting--;
                            }
                        }
                    }
                }
            }
        return PROCESS_CONTINUE;
    }

    /**
     * Adds one path for each conditional expression and each logical && or ||, skipping macro
     * expansions; e.g. x = a && b || c ? 1 : 2 adds 3.
     */
    @Override
    public int visit(IASTExpression expression) {
        if (checkIfNodeIsNotAccepted(expression))
            return PROCESS_CONTINUE;
        if (expression instanceof IASTConditionalExpression) {
            cyclo++;
        }

        if (expression instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) expression;
            int operator = binaryExpression.getOperator();
            if (operator == IASTBinaryExpression.op_logicalAnd
                    || operator == IASTBinaryExpression.op_logicalOr) {
                cyclo++;
            }

        }

        return PROCESS_CONTINUE;
    }

    /**
     * Meaningful once the AST has accepted the visitor after the latest instance(...) call, which
     * resets it to 1.
     */
    public int getCyclo() {
        return cyclo;
    }

    public int getNoStatements() {
        return noStatements;
    }

    public int getNoDecisions() {
        return noDecisions;
    }

    public int getNoLoops() {
        return noLoops;
    }

    public int getNoExits() {
        return noExits;
    }

    public int getNoExceptions() {
        return noExceptions;
    }

    /**
     * Deepest nesting seen; 0 for a body without any nesting statement.
     */
    public int getMaxNesting() {
        return maxNesting;
    }

    /**
     * Creates a Parameter for each declaration, registered under the function handle plus _PARAM_
     * plus the raw name, typed from the decl specifier and scoped to theFunction, and stores it in
     * parameters for later lookups. Returning PROCESS_SKIP keeps the visitor out of the
     * declaration's children, so names and expressions inside it, such as a default argument, are
     * not visited.
     */
    @Override
    public int visit(IASTParameterDeclaration parameterDeclaration) {
        IASTName declaratorName = parameterDeclaration.getDeclarator().getName();
        String raw = declaratorName.getRawSignature();
        Parameter parameter = new Parameter(raw);
        String handle = TypeExtractor.getHandleIdentifier(function);
        Parameter theParameter = DefaultModelRepository.getModelRepository().addParameter(
                handle + "_PARAM_" + raw, parameter);
        IASTDeclSpecifier declSpecifier = parameterDeclaration.getDeclSpecifier();
        Type type = TypeExtractor.extractType(project, declSpecifier);
        theParameter.setType(type);
        // set location
        Location location = new Location(theFunction.getLocation().getFile());
        IASTFileLocation fileLocation = parameterDeclaration.getFileLocation();
        location.setEndChar(fileLocation.getNodeOffset() + fileLocation.getNodeLength());
        location.setStartChar(fileLocation.getNodeOffset());
        theParameter.setLocation(location);
        theParameter.setScope(theFunction);
        theFunction.addParameter(theParameter);
        theParameter.setStatute(1);
        parameters.put(raw, theParameter);
        return PROCESS_SKIP;
    }

    /**
     * Returns the Call for this callee from the per-function cache, creating it through the
     * repository with functionBody as its source the first time; e.g. three calls to f in one body
     * share one Call that holds three instances.
     */
    private Call getCall(Function toFunction) {
        if (calls.containsKey(toFunction)) {
            return calls.get(toFunction);
        }
        else {
            Call call = DefaultModelRepository.getModelRepository().configureCall(toFunction, functionBody);
            calls.put(toFunction, call);
            return call;
        }
    }

    /**
     * Same caching for accesses, keyed by the accessed variable and created with functionBody as
     * the accessing body.
     */
    private Access getAccess(Variable toAttribute) {
        if (accesses.containsKey(toAttribute)) {
            return accesses.get(toAttribute);
        }
        else {
            Access access = DefaultModelRepository.getModelRepository().addAccess(toAttribute, functionBody);
            accesses.put(toAttribute, access);
            return access;
        }

    }

    /**
     * Returns the shared visitor, creating it once, after resetting it for the given function. The
     * metrics and caches of the previous function are lost, so its results must be read first, and
     * the visitor cannot serve two traversals at once.
     */
    public static OperationASTVisitor instance(IFunctionDeclaration function, Function theFunction,
            FunctionBody functionBody, IIndex index, File theFile) {
        if (instance == null) {
            instance = new OperationASTVisitor();
        }

        initialize(function, theFunction, functionBody, index, theFile);

        return instance;
    }

    /**
     * Binds the visitor to the new function and clears all per-function state: counters go back to
     * their starting values, caches and lookup maps are replaced, and no receiver is pending.
     */
    private static void initialize(IFunctionDeclaration function, Function theFunction, FunctionBody functionBody,
            IIndex index, File theFile) {
        instance.theFile = theFile;
        instance.function = function;
        instance.theFunction = theFunction;
        instance.project = function.getCProject();
        instance.functionBody = functionBody;
        instance.index = index;

        // Cyclo and the statement count start at 1 and all other counters at 0, the same as the
        // field initializers.
        instance.cyclo = 1;
        instance.noStatements = 1;
        instance.noDecisions = 0;
        instance.noLoops = 0;
        instance.noExits = 0;
        instance.noExceptions = 0;
        instance.currentNesting = 0;
        instance.maxNesting = 0;

        instance.accesses = new HashMap<Variable, Access>();
        instance.calls = new HashMap<Function, Call>();

        instance.localVariables = new HashMap<IASTFileLocation, Variable>();
        instance.parameters = new HashMap<String, Variable>();

        instance.state = null;

        instance.targetFunc = null;
        instance.targetVar = null;

    }

}
