package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelRepository;
import com.allenex.infusion.util.ParseLogger;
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
import com.allenex.memoria.importer.cdt.TypeExtractor;

import java.util.ArrayList;
import java.util.HashMap;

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
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IField;
import org.eclipse.cdt.core.dom.ast.IFunction;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCatchHandler;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFieldReference;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTForStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTIfStatement;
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
 * For every {@link IASTTranslationUnit} corresponding to a compilable unit we
 * want to traverse the corresponding AST searching for the different
 * accesses, calls and local variable declarations of each function found.
 * We also compute some basic metrics for each function body encountered
 * (see fields of the receiver class below)
 * 
 */
public class OperationASTVisitor extends ASTVisitor 
{ 
	
	/**
	 * An {@link enum} for the different receiver contexts while iterating
	 * over the names of an AST
	 */
	private enum States 
	{ HAVE_V_or_M_TARGET, HAVE_V_or_M_TARGET2, HAVE_V_TARGET, HAVE_M_TARGET };
	
	/**
	 * Single shared visitor. instance(...) reuses it for every function and initialize resets all
	 * per-function state, so any field added here must also be reset there.
	 */
	private static OperationASTVisitor instance;
	
	private IFunctionDeclaration function;
	private ICProject project;
	
	private Function theFunction;
	private FunctionBody functionBody;
	
	/**
	 * Metrics start at the values initialize sets: cyclo and noStatements at 1, the rest at 0.
	 * Example: a body with one if, one while and one "a && b" ends with cyclo 4.
	 */
	private int cyclo = 1;
	private int noStatements = 1;
	private int noDecisions = 0;
	private int noLoops = 0;
	private int noExits = 0;
	private int noExceptions = 0;
	/**
	 * Raised by updateNestingLevel when a nesting statement is entered and lowered in leave;
	 * maxNesting keeps the peak.
	 */
	private int currentNesting = 0;
	private int maxNesting = 0;
	
	private IIndex index;
	
	/**
	 * One Call per callee and one Access per variable for the current body; further occurrences
	 * are added as instances to the same object.
	 */
	private HashMap<Function, Call> calls;
	private HashMap<Variable, Access> accesses;
	/**
	 * Filled by visit(IASTStatement) and read by addLocalVariableAccess; both use the declarator's
	 * file location as key.
	 */
	private HashMap<IASTFileLocation, Variable> localVariables;
	/**
	 * Parameters of the current function only, keyed by name; filled by
	 * visit(IASTParameterDeclaration).
	 */
	private HashMap<String, Variable> parameters;
	
	/**
	 * Receiver tracking across consecutive visit(IASTName) calls. When a name is the receiver of a
	 * field reference, its element is kept in targetVar or targetFunc so the member name that
	 * follows can be recorded with that receiver.
	 */
	private States state = null; 
	private Function targetFunc;
	private Variable targetVar;
	private Location.Kind kind = null;
	
	/**
	 * A private constructor for enabling Singleton
	 */
	private OperationASTVisitor() 
	{
		// these are set to true to make sure we are not missing relevant
		// nodes while iterating
		shouldVisitParameterDeclarations = true;
		shouldVisitStatements = true;
		shouldVisitExpressions = true;
		shouldVisitNames = true;
	}
	
	/**
	 * Visits each name found in an AST corresponding to a compilable unit.
	 * If it's a reference to a local var, parameter or global var we add
	 * an {@link Access} instance with {@link Location} being the
	 * offset where the instance occurs. If this is a method call or
	 * a function call we add a {@link Call} instance. 
	 * <p>
	 * Calls which cannot be resolved are recorded as calls to unknown
	 * functions.
	 * @see {@link DefaultModelRepository} 
	 */
	public int visit(IASTName name) 
	{ 
		IBinding b = name.resolveBinding();
		NamedModelElement target = null;
		// Only references count; a qualified name node itself is not recorded.
		if (name.isReference() && !(name instanceof ICPPASTQualifiedName)) {
			if ((b instanceof ICPPMethod) || (b instanceof IVariable) || 
					(b instanceof IFunction))
			{
				// Every resolved reference starts as NO_RECEIVER; only an explicit this-> or
				// (*this). field reference below upgrades it.
				kind = Location.Kind.NO_RECEIVER;
				
				// A second name after a receiver was expected but not stored moves to
				// HAVE_V_or_M_TARGET2, which addAccess and addCall turn into UNKNOWN_RECEIVER.
				if (state == States.HAVE_V_or_M_TARGET)
					state = States.HAVE_V_or_M_TARGET2;
				
				// Captured before the handlers run, so the block at the end can tell whether this
				// name consumed the pending receiver.
				if (targetVar != null) {
					target = targetVar;
				}
				else if (targetFunc != null) {
					target = targetFunc;
				}
				
				IASTNode parent = name.getParent();
				if (parent != null) {	
					if (parent instanceof ICPPASTFieldReference) {
						if (b instanceof IField) {
							// The raw text must be exactly receiver and member. "this->x" splits
							// into ["this", "x"] and is marked THIS_SUPER_RECEIVER; "this->a->b"
							// splits into three parts and keeps NO_RECEIVER.
							String signature = parent.getRawSignature();
							String[] sx = signature.split("->");
							if (sx.length == 2) {
								if (sx[0].equals("this")) {
									if (sx[1].equals(name.getRawSignature())) {
										kind = Location.Kind.THIS_SUPER_RECEIVER;
									}
								}
							} else {
								sx = signature.split("\\.");
								if (sx.length == 2) {
									// Spaces are removed first, so "( * this ).x" matches as well.
									if (sx[0].replaceAll(" ", "").equals(
											"(*this)")) {
										if (sx[1]
												.equals(name.getRawSignature())) {
											kind = Location.Kind.THIS_SUPER_RECEIVER;
										}
									}
								}
							}
						}
					} else {
						// The name sits inside the owner expression of a field reference, as "a"
						// in "a.b" or "f" in "f().b". The state tells the handlers to remember
						// this element as the receiver of the member that follows.
						IASTNode pp = parent.getParent();
						if ((pp != null)
								&& (pp instanceof ICPPASTFieldReference)) {
							state = States.HAVE_V_or_M_TARGET;
						} else if ((pp != null)
								&& (pp instanceof ICPPASTFunctionCallExpression)) {
							pp = pp.getParent();
							if ((pp != null)
									&& (pp instanceof ICPPASTFieldReference)) {
								state = States.HAVE_V_or_M_TARGET;
							}
						}
					}

				} 
			}		
				
			// ICPPMethod must be tested before IFunction because a method binding is also an
			// IFunction; parameters and fields reach the IVariable branch.
			if (b instanceof ICPPMethod) { // a member function call
				handleMethodCall(b, name);
			} else if (b instanceof IFunction) { // a global function call
				handleFunctionCall(b, name);
			} else if (b instanceof IVariable) { // a global or local variable
				// reference i.e., access
				handleVariableAccess(b, name);
			} 
			else if (b instanceof IProblemBinding) { // an unresolved binding
				handleProblemBinding(b, name);
			}
		}
		// The pending receiver was consumed by this name, so tracking is reset for the next
		// expression.
		if (target != null) {
			if ((target == targetFunc) || (target == targetVar)) {
				targetFunc = null;
				targetVar = null;
				state = null;
			}
		}
		return PROCESS_CONTINUE;		
	}

	/**
	 * Resolves a failed binding through its candidates; the first method, function or variable
	 * candidate wins.
	 */
	private void handleProblemBinding(IBinding b, IASTName name) 
	{
		IBinding[] bx = ((IProblemBinding) b).getCandidateBindings();
		// Names used as type specifiers are not calls or accesses.
		if ((name.getParent() instanceof IASTNamedTypeSpecifier))
			return;
		boolean success = false;
		for (IBinding rb : bx) {
			if (rb instanceof ICPPMethod) {
				handleMethodCall(rb, name);
				success = true;
				break;
			} else if (rb instanceof IFunction) {
				handleFunctionCall(rb, name);
				success = true;
				break;
			} else if (rb instanceof IVariable) {
				handleVariableAccess(rb, name);
				success = true;
				break;
			}
		}
		// With no usable candidate, only names in call position are recorded, as calls to an
		// unknown function.
		if (!success) {
			if (functionCall(name))				
				addUnknownFunctionCall(functionBody,
					name.toString(),
					name.getFileLocation().getNodeOffset(),
					name.getFileLocation().getNodeLength());
		}		
	}

	/**
	 * Class members are looked up in the index by declarations first and definitions as fallback;
	 * other variables in the reverse order. Any hit is resolved by chooseWhichToAdd and ends here.
	 */
	private void handleVariableAccess(IBinding b,
			IASTName name) 
	{
		IASTNode pp;
		try {			
			if (b.getLinkage().getLinkageID() == ILinkage.CPP_LINKAGE_ID
					&& (b.getOwner() instanceof ICPPClassType)) {
				IIndexName[] ndx = index.findNames(b, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
				if (ndx.length >= 1) {
					chooseWhichToAdd(ndx, function, functionBody, name
									.getFileLocation().getNodeOffset(), name
									.getFileLocation().getNodeLength());
					return;
				}
				else if (ndx.length == 0) {
					ndx = index.findNames(b, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (ndx.length >= 1) {
						chooseWhichToAdd(ndx, function, functionBody, name
								.getFileLocation().getNodeOffset(), name
								.getFileLocation().getNodeLength());
						return;
					}					
				}
			}			
			else {
				IIndexName[] ndx = index.findNames(b, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

				if (ndx.length >= 1) {
					chooseWhichToAdd(ndx, function, functionBody, name
									.getFileLocation().getNodeOffset(), name
									.getFileLocation().getNodeLength());
					return;
				}
				else if (ndx.length == 0) {
					ndx = index.findNames(b, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					
					if (ndx.length >= 1) {
						chooseWhichToAdd(ndx, function, functionBody, name
								.getFileLocation().getNodeOffset(), name
								.getFileLocation().getNodeLength());
						return;
					}					
				}
			}
			// Only reached when both index lookups return nothing; the definition's declarator
			// then identifies a local variable.
			if (b instanceof CPPVariable) {
				pp = ((CPPVariable) b).getDefinition();
				if (pp != null)
					addLocalVariableAccess(name, pp);
			}
			else if (b instanceof CVariable) {
				pp = ((CVariable) b).getDefinition();
				if (pp != null)
					addLocalVariableAccess(name, pp);
			}
			else if (b instanceof IParameter) {
				IParameter op = (IParameter) b;
				// A parameter not declared in the current function is not in the map and is
				// ignored.
				Variable var = parameters.get(op.getName());
				if (var != null && functionBody != null) {
					Access access = getAccess(var);
					Location location = new Location(functionBody.getLocation()
							.getFile(), Location.Kind.NO_RECEIVER);

					location.setStartChar(name.getFileLocation()
							.getNodeOffset());
					// The end is the start plus the variable's name length. Example: offset 120
					// with name "count" gives 120 to 125.
					location.setEndChar(name.getFileLocation().getNodeOffset()
							+ var.getName().length());
					access.addInstance(location, 1);
					// If this variable is the receiver of a field reference, keep it so the member
					// name that follows is recorded with it.
					if (state != null) {
						if (state == States.HAVE_V_or_M_TARGET) {
							targetVar = var;
							state = States.HAVE_V_TARGET;
							targetFunc = null;
							kind = null;
						}
					}

				}

			}
		}
		catch (CoreException ce) {
			ParseLogger.getParseLogger().log(getClass().getName(), ce);
		}		
	}

	/**
	 * pp is the defining name. Only declarators directly inside a simple declaration are matched,
	 * and only if visit(IASTStatement) stored a variable under the same declarator location.
	 */
	private void addLocalVariableAccess(IASTName name, IASTNode pp) 
	{
		IASTDeclarator d;
		if ((pp.getParent() instanceof IASTDeclarator)) {
			d = (IASTDeclarator)pp.getParent();
			pp = d.getParent();
			
			if ((pp instanceof IASTSimpleDeclaration)) {							
				IASTFileLocation l = d.getFileLocation();
				Variable var = localVariables.get(l);
				if (var != null && functionBody != null) {
		
					Access access = getAccess(var);
					Location location = new Location(functionBody.getLocation()
								.getFile(), Location.Kind.NO_RECEIVER);
		
					location.setStartChar(name.getFileLocation().getNodeOffset());
					location.setEndChar(name.getFileLocation().getNodeOffset()
										+ var.getName().length());
					access.addInstance(location,  1);
					if (state != null) {
							if (state == States.HAVE_V_or_M_TARGET) {
								targetVar = var;
								state = States.HAVE_V_TARGET;
								targetFunc = null;
								kind = null;
							}
						}
		
					}
				}			
			}		
	}

	/**
	 * Global functions: definitions are tried first, declarations as fallback. Nothing is recorded
	 * without a body.
	 */
	private void handleFunctionCall(IBinding b, IASTName name) 
	{
		try {
			if (functionBody != null) {											
				IIndexName[] ndx = index.findNames(b, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
				if (ndx.length >= 1) {
					chooseWhichToAdd(ndx, function, functionBody, name
							.getFileLocation().getNodeOffset(), name
							.getFileLocation().getNodeLength());

				} else if (ndx.length == 0) {
					ndx = index.findNames(b, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (ndx.length >= 1) {
						chooseWhichToAdd(ndx, function, functionBody, name
								.getFileLocation().getNodeOffset(), name
								.getFileLocation().getNodeLength());
					}
					else {
						if (functionCall(name))
							addUnknownFunctionCall(
								functionBody,
								name.toString(),
								name.getFileLocation().getNodeOffset(),
								name.getFileLocation().getNodeLength());
					}
				}
			}
		}
		catch (CoreException ce) {
			ParseLogger.getParseLogger().log(getClass().getName(), ce);
		}		
	}

	/**
	 * Methods: declarations are tried first, definitions as fallback. Nothing is recorded without a
	 * body.
	 */
	private void handleMethodCall(IBinding b, IASTName name) 
	{
		IIndexName[] ndx;
		if (functionBody != null) {
			try {
				ndx = index.findNames(b, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
				if (ndx.length >= 1) {
					chooseWhichToAdd(ndx, function, functionBody, name
							.getFileLocation().getNodeOffset(), name
							.getFileLocation().getNodeLength());
				} else if (ndx.length == 0) {
					ndx = index.findNames(b, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (ndx.length >= 1) {
						chooseWhichToAdd(ndx, function, functionBody, name
								.getFileLocation().getNodeOffset(), name
								.getFileLocation().getNodeLength());
					}
					else {
						if (functionCall(name)) {
							addUnknownFunctionCall(
								functionBody,
								name.toString(),
								name.getFileLocation().getNodeOffset(),
								name.getFileLocation().getNodeLength());

						}
					}
				}
			} catch (CoreException ce) {
				ParseLogger.getParseLogger().log(getClass().getName(), ce);
			}
		}	
	}

	/**
	 * Checks whether a name is the function name of a function call
	 * expression.
	 * @param name a function name in a function call expression (and in c/cpp this 
	 * can be a type specifier as well)
	 * @return true if it is a function call or a method call and not a type
	 * specifier; false otherwise
	 */
	private boolean functionCall(IASTName name) 
	{
		IASTNode parent;
		parent = name.getParent();
		// Expects the name, then its id-expression, then the call: "foo(1)" matches, while "p =
		// foo" does not.
		if (parent.getParent() instanceof IASTFunctionCallExpression) {
			return true;
		}
		return false;
	}

	/**
	 * If a method or function call cannot be resolved we add it as a call
	 * to an unknown function
	 * @param body the function where the call occurs
	 * @param op the name of the function or method
	 * @param offset the offset of the offending function
	 * @param length the length of the offending identifier
	 */
	private void addUnknownFunctionCall(
								FunctionBody body, 
								String op, 
								int offset, 
								int length) 
	{
		// The unknown function is keyed by its plain name in the repository, so every unresolved
		// call with the same name shares one GlobalFunction.
		if (functionBody != null) {
			DefaultModelRepository repo = DefaultModelRepository.getModelRepository();			
			GlobalFunction gfx = repo.getUnknownFunction(op);					
			repo.addGlobalFunction(op, gfx);	
			Call call = getCall(gfx);
			Location l = new Location(body.getLocation().getFile());
			l.setStartChar(offset);
			l.setEndChar(offset + length);
			call.addInstance(l);
			// An unresolved call cannot serve as a receiver, so pending receiver tracking is
			// dropped.
			state = null;
			targetFunc = null;
			targetVar = null;
		}
	}
	
	/**
	 * Determines, whenever there are multiple candidates for the target of
	 * a call or access, which one to use, preferring those found under the
	 * same source root as the calling function
	 * @param ndx the candidate index names of the target
	 * @param fd the calling function
	 * @param body the calling body represented underneath (a function Body or the body of a Method)
	 * @param offset the offset where the function call occurs
	 * @param length the length of the function (or method) call identifier
	 */
	private void chooseWhichToAdd(
								IIndexName[] ndx, 
								IFunctionDeclaration fd, 
								Body body, 
								int offset, 
								int length)
	{
		IIndexName in = null;
		IIndexFile f;
		IIndexName n;
		ITranslationUnit tu;
		ICElement el;
		try {
			ArrayList<IIndexName> list = new ArrayList<IIndexName>();
			for (IIndexName x : ndx)
				list.add(x);
			if (list.size() == 1) {
				in = list.get(0);
			}
			else if (list.size() == 0) {
				in = ndx[0];
			}
			else if (list.size() > 1) {
				// otherwise we can compare path to path
				for (int i = 0; i < ndx.length; i++) {
					tu = CoreModelUtil
							.findTranslationUnitForLocation(
													ndx[i].getFile().getLocation(),
													function.getCProject());
					if (tu != null) {
						el = tu.getElementAtOffset(ndx[i].getFileLocation().getNodeOffset());
						if (el != null) {
							if (el.getAncestor(ICElement.C_CCONTAINER) != null) {
								if (!el.getAncestor(ICElement.C_CCONTAINER)
										.getPath()
										.equals(
												function.getAncestor(ICElement.C_CCONTAINER)
														.getPath())) {
									if (list.size() > 1)
										list.remove(ndx[i]);
								}
							}
						}
					}
				}
				in = list.size() >= 1 ? list.get(0) : ndx[0];
			}

			n = in;
			f = n.getFile();
			tu = CoreModelUtil.findTranslationUnitForLocation(f
							.getLocation(), fd.getCProject());
			// Passed to addToModel as the external flag; it only affects elements created there
			// for the first time.
			boolean external = false;
			if ((tu != null) && (body != null)) {
				if (tu.getAncestor(ICElement.C_VCONTAINER) != null)
					external = true;
				// The element at the index name's offset must carry the same simple name;
				// otherwise the name is recorded as an unknown call, using the index name's offset
				// and length rather than those of the reference.
				el = tu.getElementAtOffset(n.getNodeOffset());
				if ((el != null)
						&& (el.getElementName().compareTo(
								new String(n.getSimpleID())) == 0)) {
					addToModel(n, fd, body, offset, length, tu, external, el);
				} else {
					addUnknownFunctionCall(
									functionBody,
									n.toString(), 
									n.getFileLocation().getNodeOffset(),
									n.getFileLocation().getNodeLength());
				}

			}
			else {
				// No call or access is recorded when the translation unit cannot be found.
				ParseLogger.getParseLogger().warn("findTranslationUnitForLocation returned null for {}", 
									  			  new Object[]{f.getLocation().getFullPath()});
			}

		} catch (CoreException ce) {
			ParseLogger.getParseLogger().log(getClass().getName(), ce);
		}				
	}

	/**
	 * Adds a call or access (instance) to the model
	 * The flow of adding a call:
	 * <ul>
	 * <li>1) check what kind of element is referenced: method, global function, attribute or global variable</li>
	 * <li>2) link the element in function classes the {@link Call} or {@link Access} instance</li>
	 * </ul>
	 * @param idx the index name of the referenced element
	 * @param fd the calling function
	 * @param body the body of the calling function
	 * @param offset the offset of the function call
	 * @param length the length of the function identifier
	 * @param parentCU the translation unit containing the referenced element
	 * @param external whether is an external file or not
	 * @param el the C Model element referenced
	 */
	private void addToModel(
						IIndexName idx,
						IFunctionDeclaration fd, 
						Body body, 
						int offset, 
						int length, 
						ITranslationUnit parentCU, 
						boolean external, 
						ICElement el) 
	throws CModelException 
	{
		ModelRepository repo;
		Method method;
		String className;
		String shortName;
		GlobalFunction gfx;
		Attribute at;
		GlobalVariable gvx;
		
		if (el != null) {
			// the name is bound to a method
			if (el.getElementType() == ICElement.C_METHOD
					|| (el.getElementType() == ICElement.C_METHOD_DECLARATION)
					|| (el.getElementType() == ICElement.C_CLASS_CTOR)
					|| (el.getElementType() == ICElement.C_CLASS_DTOR)) {
				// Model elements are keyed by the handle identifier of the declaration, so every
				// reference to it, from any function, shares one Method.
				repo = DefaultModelRepository.getModelRepository();
				method = repo.findMethod(TypeExtractor
						.getHandleIdentifier(el));
				if (method == null) {
					className = el.getElementName();
					// Keeps the text after the last ':'. "Shape::area" gives "area"; a name
					// without ':' is kept whole, since lastIndexOf returns -1.
					shortName = className
							.substring(className.lastIndexOf(":") + 1,
									className.length());
					method = new Method(shortName);
					repo.addMethod(TypeExtractor.getHandleIdentifier(el),
							method);
						// Only a newly created element from an external unit is attached to the
						// unknown class with statute 2; an existing element keeps its scope.
						if (external) {
							method.setStatute(2);
							method.setScope(com.allenex.memoria.core.Class.getUnknownClass());
							com.allenex.memoria.core.Class.getUnknownClass().addMethod(method);
						}										
					}
				addCall(fd, body, offset, length, el, method);
			}
			// the name is bound to a global function
			if (el.getElementType() == ICElement.C_FUNCTION
					|| (el.getElementType() == ICElement.C_FUNCTION_DECLARATION)) {
				// Same lookup-or-create rule as for methods; new external functions go to the
				// unknown file's module.
				repo = DefaultModelRepository.getModelRepository();
				gfx = repo.findGlobalFunction(TypeExtractor
						.getHandleIdentifier(el));
				if (gfx == null) {
					gfx = new GlobalFunction(el.getElementName());
					repo.addGlobalFunction(TypeExtractor
							.getHandleIdentifier(el), gfx);
					if (external) {
						gfx.setStatute(2);
						gfx.setScope(File.getUnknownFile().getModule());
						File.getUnknownFile().getModule().addFunction(gfx);
					}
					
				}
				addCall(fd, body, offset, length, el, gfx);
			}
			// the name is a reference to an attribute
			if (el.getElementType() == ICElement.C_FIELD) {
				repo = DefaultModelRepository.getModelRepository();
				at = repo.findAttribute(TypeExtractor
						.getHandleIdentifier(el));
				if (at == null) {
					at = new Attribute(el.getElementName());
					repo.addAttribute(TypeExtractor
							.getHandleIdentifier(el), at);
					if (external) {
						at.setStatute(2);
						at.setScope(com.allenex.memoria.core.Class.getUnknownClass());
						com.allenex.memoria.core.Class.getUnknownClass().addAttribute(at);
					}
				}
				addAccess(fd, body, offset, length, el, repo, at);				
			}
			// the name is a reference to a global variable
			if (el.getElementType() == ICElement.C_VARIABLE
					|| (el.getElementType() == ICElement.C_VARIABLE_DECLARATION)) {
				repo = DefaultModelRepository.getModelRepository();
				gvx = repo.findGlobalVariable(TypeExtractor
						.getHandleIdentifier(el));
				if (gvx == null) {
					gvx = new GlobalVariable(el.getElementName());
					repo.addGlobalVariable(TypeExtractor
							.getHandleIdentifier(el), gvx);
					if (external) {
						gvx.setStatute(2);
						gvx.setScope(File.getUnknownFile().getModule());
						File.getUnknownFile().getModule().addVariable(gvx);
					}
				}
				addAccess(fd, body, offset, length, el, repo, gvx);
			}
		} else {
			ParseLogger.getParseLogger().warn("Declaration " + idx + " not found in file " + parentCU.getLocation()
												+ " it has no. of children " + parentCU.getChildren().length, 
												new Object[0]);					
								
		}		
	}

	/**
	 * Adds an access (instance) to the object model
	 * @param fd the calling function
	 * @param body the body of <tt>fd</tt>
	 * @param var the accessed variable
	 */
	private void addAccess(
						IFunctionDeclaration fd, 
						Body body, 
						int offset, 
						int length, 
						ICElement el, 
						ModelRepository repo, 
						Variable var) 
	{
		// Only attributes carry receiver information; global variables are always NO_RECEIVER.
		// Priority: an explicit this receiver, then a single pending receiver (which is consumed),
		// then UNKNOWN_RECEIVER while in HAVE_V_or_M_TARGET2.
		Location lx;
		Access acc = getAccess(var);
		lx = new Location(body.getLocation().getFile(), Location.Kind.NO_RECEIVER);
		if (var instanceof Attribute) {
			if (kind != null) {
				if (kind != Location.Kind.NO_RECEIVER) {
					lx = new Location(body.getLocation().getFile(), kind);
				} else {
					if ((targetFunc != null) && (targetVar == null)) {
						lx = new LocationWithReceiver(body.getLocation()
								.getFile(), targetFunc, var);
						targetFunc = null;
					} else if ((targetVar != null) && (targetFunc == null)) {
						lx = new LocationWithReceiver(body.getLocation()
								.getFile(), targetVar, var);
						targetVar = null;
					} else if (state == States.HAVE_V_or_M_TARGET2) {
						lx = new Location(body.getLocation().getFile(),
								Location.Kind.UNKNOWN_RECEIVER);
					}
				}
			} else {
				if ((targetFunc != null) && (targetVar == null)) {
					lx = new LocationWithReceiver(body.getLocation().getFile(),
							targetFunc, var);
					targetFunc = null;
				} else if ((targetVar != null) && (targetFunc == null)) {
					lx = new LocationWithReceiver(body.getLocation().getFile(),
							targetVar, var);
					targetVar = null;
				} else if (state == States.HAVE_V_or_M_TARGET2) {
					lx = new Location(body.getLocation().getFile(),
							Location.Kind.UNKNOWN_RECEIVER);
				}
			}
		}
		lx.setStartChar(offset);
		lx.setEndChar(offset + length);
		acc.addInstance(lx, 1);
		// Runs after the instance is recorded, so the variable becomes the receiver of the next
		// name, not of itself.
		if (state != null) {
			if (state == States.HAVE_V_or_M_TARGET) {
				targetVar = var;
				state = States.HAVE_V_TARGET;
				targetFunc = null;
				kind = null;
			}
		}
	}

	private void addCall(
						IFunctionDeclaration fd, 
						Body body, 
						int offset, 
						int length, 
						ICElement el, 
						Function fx) 
	{
		// Counterpart of addAccess for calls: receiver information only for methods. When the call
		// itself is a receiver, as "f" in "f().b", it becomes targetFunc for the next name.
		Location l;
		Call call;

		call = getCall(fx);
		l = new Location(body.getLocation().getFile(), Location.Kind.NO_RECEIVER);
		if (fx instanceof Method) {
			
			if (kind != null) {
				if (kind != Location.Kind.NO_RECEIVER) {
					l = new Location(body.getLocation().getFile(), kind);
				} else {
					if ((targetFunc != null) && (targetVar == null)) {
						l = new LocationWithReceiver(body.getLocation()
								.getFile(), targetFunc, fx);
						targetFunc = null;
					} else if ((targetVar != null) && (targetFunc == null)) {
						l = new LocationWithReceiver(body.getLocation()
								.getFile(), targetVar, fx);
						targetVar = null;
					} else if (state == States.HAVE_V_or_M_TARGET2) {
						l = new Location(body.getLocation().getFile(),
								Location.Kind.UNKNOWN_RECEIVER);							
					}
				}
			} 
			else {
				if ((targetFunc != null) && (targetVar == null)) {
					l = new LocationWithReceiver(body.getLocation().getFile(),
							targetFunc, fx);
					targetFunc = null;
				} else if ((targetVar != null) && (targetFunc == null)) {
					l = new LocationWithReceiver(body.getLocation().getFile(),
							targetVar, fx);
					targetVar = null;
				} else if (state == States.HAVE_V_or_M_TARGET2) {
					l = new Location(body.getLocation().getFile(),
							Location.Kind.UNKNOWN_RECEIVER);							
				}
			}
		}
		l.setStartChar(offset);
		l.setEndChar(offset + length);
		call.addInstance(l);			
		if (state != null) {
			if (state == States.HAVE_V_or_M_TARGET) {
				targetFunc = fx;
				state = States.HAVE_M_TARGET;
				targetVar = null;
				kind = null;
			}
		}		
	}
	
	/**
	 * Traverses each statement of the AST, counting metrics and registering
	 * local variable declarations
	 */
	public int visit(IASTStatement statement) 
	{		
		// Metrics are counted before declarations are processed, and for every statement,
		// including declaration statements.
		countCYCLO(statement);
		
		if (statement instanceof IASTDeclarationStatement) {
			IASTNode children[] = ((IASTDeclarationStatement) statement).getChildren();
			for (IASTNode child : children) {
				if (child instanceof IASTSimpleDeclaration) {
					IASTSimpleDeclaration xs = (IASTSimpleDeclaration) child;
					for (IASTDeclarator dx : xs.getDeclarators()) {						
						IASTNode parentDeclaration = dx.getParent();
						if (parentDeclaration instanceof IASTSimpleDeclaration) {
							IASTDeclSpecifier ds = ((IASTSimpleDeclaration) parentDeclaration)
											.getDeclSpecifier();
							Type type = TypeExtractor.extractType(project, ds);
							IASTFileLocation l = dx.getFileLocation();
							Variable localVar;

							// Key example: "<handle>_LOCAL_VAR_i_OFFSET_240"; the offset keeps two
							// locals named i in different blocks apart.
							String key = TypeExtractor.getHandleIdentifier(function);
							String name = dx.getName().getRawSignature();
							key += "_LOCAL_VAR_" + name + "_OFFSET_"
									+ l.getNodeOffset();							
							localVar = DefaultModelRepository
											.getModelRepository().addLocalVariable(
													key, 
													new LocalVariable(dx
															.getName()
															.getRawSignature()));
							// Without a body the variable is still registered and stored in
							// localVariables, but accesses to it are never recorded, since
							// addLocalVariableAccess also requires a body.
							if (functionBody != null) {
								localVar.setScope(functionBody.getScope());
								functionBody.addLocalVar((LocalVariable) localVar);
								Location locationVar = new Location(functionBody
										.getLocation().getFile());
								locationVar.setEndChar(l.getNodeOffset()
										+ l.getNodeLength());
								locationVar.setStartChar(l.getNodeOffset());
								((LocalVariable) localVar).setLocation(locationVar);
							} else {
								ParseLogger.getParseLogger().warn("Operation " + TypeExtractor.getHandleIdentifier(function)
										  + " is supposed to be a declaration, but has statement"
										  + statement.getRawSignature(), new Object[0]);					
							
							}
							localVar.setType(type);
							localVar.setStatute(1);
							localVariables.put(l, localVar);							
						}
					}
					
				}
				
			}
		}
		return PROCESS_CONTINUE;		
	}	

	private boolean checkIfNodeIsNotAccepted(IASTNode statement) 
	{
		// Only the first node location is checked. Both visit and leave use this test, so every
		// increment of currentNesting is matched by a decrement.
		if (statement.getNodeLocations().length > 0) {
			// nodes coming from macro expansions are not accepted
			if (statement.getNodeLocations()[0] instanceof IASTMacroExpansionLocation)
				return true;
		}
		return false;
	}
	
	/**
	 * Compute the cyclomatic complexity for each function CFG (as approximated by its AST)
	 * and the nesting of conditionals, try-catch blocks or loops 
	 * @param statement
	 * @return PROCESS_CONTINUE so that the ASTVisitor continues to recurse into the AST
	 */
	private int countCYCLO(IASTStatement statement) 
	{
		if (checkIfNodeIsNotAccepted(statement))
			return PROCESS_CONTINUE;
		
		// Every accepted statement counts, including compound statements and declarations.
		noStatements++;
		if (statement instanceof IASTIfStatement) {
			cyclo++;
			noDecisions++;
			updateNestingLevel();
		} else if (statement instanceof IASTCaseStatement) {
			cyclo++;
			noDecisions++;
			updateNestingLevel();
		} else if (statement instanceof IASTForStatement) {
			cyclo++;
			noLoops++;
			updateNestingLevel();
		} else if (statement instanceof IASTDoStatement) {
			cyclo++;
			noLoops++;
			updateNestingLevel();
		} else if (statement instanceof IASTWhileStatement) {
			cyclo++;
			noLoops++;
			updateNestingLevel();
		} else if (statement instanceof IASTGotoStatement) {
			cyclo++;
			updateNestingLevel();
		} else if (statement instanceof ICPPASTForStatement) {
			cyclo++;
			noLoops++;
			updateNestingLevel();
		} else if (statement instanceof ICPPASTIfStatement) {
			cyclo++;
			noDecisions++;
			updateNestingLevel();
		} else if (statement instanceof IASTReturnStatement) {
			// Return adds an exit but no nesting level, so it is absent from the list in leave.
			noExits++;
		} else if (statement instanceof ICPPASTCatchHandler) {
			// Catch handlers and try blocks add nesting but no cyclo.
			noExceptions++;
			updateNestingLevel();
		} else if (statement instanceof ICPPASTTryBlockStatement) {
			updateNestingLevel();
		}
		return PROCESS_CONTINUE;
	}
	
	/**
	 * A function to maintain the nesting level of each function AST
	 */
	private void updateNestingLevel() 
	{
		currentNesting++;
		if (currentNesting > maxNesting)
			maxNesting = currentNesting;		
		
	}

	public int leave(IASTStatement statement) 
	{
		if (checkIfNodeIsNotAccepted(statement))
			return PROCESS_CONTINUE;
		
		// Must list exactly the types that call updateNestingLevel in countCYCLO, case aside, or
		// the nesting count drifts.
		if ((statement instanceof IASTIfStatement)
				|| (statement instanceof IASTForStatement)
				|| (statement instanceof IASTDoStatement)
				|| (statement instanceof IASTWhileStatement) 
				|| (statement instanceof IASTGotoStatement)
				|| (statement instanceof ICPPASTForStatement)
				|| (statement instanceof ICPPASTIfStatement)
				|| (statement instanceof ICPPASTCatchHandler)
				|| (statement instanceof ICPPASTTryBlockStatement)) {
				currentNesting--;
		}
		if (statement instanceof IASTCaseStatement) {
			// A case adds one level that ends with its first statement. In "case 1: case 2: x++;"
			// leaving case 1 drops the level at once because the next sibling is a case; case 2's
			// level is dropped when x++ is left. A case with nothing after it drops its level at
			// once.
			IASTNode[] n = statement.getParent().getChildren();
			for (int i = 0; i < n.length; i++) {
				if (n[i].equals(statement)) {
					if (i == (n.length - 1))
						currentNesting--;
					else if (n[i + 1] instanceof IASTCaseStatement) {
						currentNesting--;
					}
				}
			}
		}
		else {
			// Ends the level of a case whose first statement this is.
			IASTNode[] n = statement.getParent().getChildren();
			if (n.length > 1) {
				for (int i = 1; i < n.length; i++) {
					if (n[i].equals(statement)) {
						if (n[i-1] instanceof IASTCaseStatement) {
							currentNesting--;
						}
					}
				}
			}
		}
		return PROCESS_CONTINUE;
	}
	
	/**
	 * Traverses an expression and looks for conditional expressions, && and || since
	 * these are also modifying the cyclomatic complexity value
	 */
	public int visit(IASTExpression expr) 
	{
		if (checkIfNodeIsNotAccepted(expr))
			return PROCESS_CONTINUE;
		
		// Each ?: and each && or || adds one path. "if (a && b || c)" adds 1 for the if and 2
		// here, giving cyclo 4 from the base of 1.
		if (expr instanceof IASTConditionalExpression) {
				cyclo++;
			}
			if (expr instanceof IASTBinaryExpression) {
				int operator = ((IASTBinaryExpression) expr).getOperator();
				if ((operator == IASTBinaryExpression.op_logicalAnd)
						|| (operator == IASTBinaryExpression.op_logicalOr)) {
						cyclo++;
					}
				}
		return PROCESS_CONTINUE;
	}

	public int getCyclo() 
	{
		return cyclo;
	}

	public int getNoStatements()
	{
		return noStatements;
	}

	public int getNoDecisions() 
	{
		return noDecisions;
	}

	public int getNoLoops() 
	{
		return noLoops;
	}

	public int getNoExits() 
	{
		return noExits;
	}

	public int getNoExceptions() 
	{
		return noExceptions;
	}

	public int getMaxNesting()	
	{
		return maxNesting;
	}

	/**
	 * Visits each parameter declaration and adds it to the proper body
	 */
	public int visit(IASTParameterDeclaration pd) 
	{
		// Key "<handle>_PARAM_<name>"; the object returned by the repository is the one configured
		// and kept, not necessarily the one created here.
		Parameter pmx = new Parameter(pd.getDeclarator().getName().getRawSignature());			
		String key = TypeExtractor.getHandleIdentifier(function);
		key += "_PARAM_" + pmx.getName();
		pmx = DefaultModelRepository.getModelRepository()
									.addParameter(key, pmx);
		pmx.setType(TypeExtractor.extractType(project, pd.getDeclSpecifier()));
		// theFunction must be non-null here.
		Location location = new Location(theFunction.getLocation().getFile());
		IASTFileLocation loc = pd.getFileLocation();
		location.setEndChar(loc.getNodeOffset() + loc.getNodeLength());
		location.setStartChar(loc.getNodeOffset());
		pmx.setLocation(location);
		pmx.setScope(theFunction);
		theFunction.addParameter(pmx);
		pmx.setStatute(1);
		parameters.put(pmx.getName(), pmx);
		// PROCESS_SKIP keeps the parameter's own names from being visited as references.
		return PROCESS_SKIP;
	}
	
	/**
	 * Creates the Call through the repository on first use in this body; later calls reuse it.
	 */
	private Call getCall(Function fx) 
	{
		if (calls.containsKey(fx)) {
			return calls.get(fx);
		}
		Call call = DefaultModelRepository.getModelRepository().configureCall(
				fx, functionBody);
		calls.put(fx, call);
		return call;

	}

	private Access getAccess(Variable var) 
	{
		if (accesses.containsKey(var)) {
			return accesses.get(var);
		}
		Access access = DefaultModelRepository.getModelRepository()
				.configureAccess(var, functionBody);
		accesses.put(var, access);
		return access;

	}

	/**
	 * Returns the same object every time and resets it, so metrics must be read before the next
	 * call; an earlier reference sees the new function's state.
	 */
	public static OperationASTVisitor instance(
								IFunctionDeclaration function, 
								Function theFunction, 
								FunctionBody functionBody, 
								IIndex index, 
								File file)
	{
		if (instance == null)
			instance = new OperationASTVisitor();
		initialize(function, theFunction, functionBody, index, file);
		return instance;
	}

	private static void initialize(
								IFunctionDeclaration function, 
								Function theFunction, 
								FunctionBody functionBody,
								IIndex index, 
								File file)
	{
		instance.function = function;
		instance.theFunction = theFunction;
		// function must be non-null.
		instance.project = function.getCProject();
		instance.functionBody = functionBody;
		instance.index = index;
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
