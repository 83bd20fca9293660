/*
 * Turns CDT model method declarations and method definitions into Method objects in the shared
 * model repository, attaching each to an owning type and a file location. A caller first gets the
 * single shared visitor through instance, which stores the translation-unit AST and the current
 * owner type. visit then routes active declarations and definitions to their handlers, and each
 * handler holds the project index read lock while it works. A definition is matched to its
 * declaration through the AST, the index or problem-binding candidates, so that both resolve to
 * one handle and one Method; matching may replace the stored owner type, and later visits in the
 * same run then use that type. The enclosing AST node of each element feeds return-type
 * extraction, comment collection and the operation visitor that fills the function body and its
 * metrics.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IName;
import org.eclipse.cdt.core.dom.ast.ASTNameCollector;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeSelector;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTQualifiedName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPUsingDeclaration;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.IMethod;
import org.eclipse.cdt.core.model.IMethodDeclaration;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IStructureTemplateDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.parser.ast.ASTAccessVisibility;
import org.eclipse.cdt.core.parser.util.ArrayUtil;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPMethod;
import org.eclipse.cdt.internal.core.index.IIndexFragmentName;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * A single visitor instance is shared, and its two fields carry per-run state, so instance must be
 * called before each use.
 */
public class MethodVisitor implements ICElementVisitor {

	/**
	 * AST of the translation unit being visited. Node lookups for definitions, bodies and return
	 * types all go through it, so instance must set it before visit runs; clearAST leaves it null.
	 */
	private IASTTranslationUnit astTranslationUnit;
	/**
	 * Owner type that handled methods are scoped to and added to. It is set by instance, replaced
	 * by setMethodOwner or by the unknown class when matching fails, and kept across visits until
	 * the next instance call.
	 */
	private DataAbstraction theType;

	/**
	 * Lazily created single visitor; instance and clearAST both create it when absent and reuse it
	 * afterwards.
	 */
	private static MethodVisitor instance;

	/**
	 * Disallow instantiation. Users should access via the instance method.
	 */
	private MethodVisitor() {

	}

	/**
	 * Instances of ICElementVisitor are reused, so fields must be reset between
	 * runs of the visitor.
	 */
	public static void clearAST() {
		// Only the AST is cleared; theType keeps its last value until instance runs initialize
		// again.
		if (instance == null) {
			instance = new MethodVisitor();
		}
		instance.astTranslationUnit = null;
	}

	@Override
	public boolean visit(ICElement element) throws CoreException {
		// Only method declarations and method definitions are handled, and only when active; every
		// other element type is ignored.
		if (element.getElementType() == ICElement.C_METHOD_DECLARATION) {
			IMethodDeclaration method = (IMethodDeclaration) element;
			if (method.isActive()) {
				handleMethodDeclaration(method);
			}
		} else if (element.getElementType() == ICElement.C_METHOD) {
			IMethod method = (IMethod) element;
			if (method.isActive()) {
				handleMethodDefinition(method);
			}
		}
		// Returning false keeps the traversal from descending into the element's children.
		return false;
	}

	/**
	 * Finds definitions of binding, preferring those in the current AST; the index is searched
	 * only when the AST yields none after using-declaration names are removed.
	 */
	private IName[] findDefinitions(IIndex index, IASTTranslationUnit ast,
			NameKind kind, IBinding binding) throws CoreException {
		List<IName> names = new ArrayList<IName>();
		names.addAll(Arrays.asList(ast.getDefinitionsInAST(binding)));
		Iterator<IName> it = names.iterator();
		// Names whose binding is a using declaration are dropped, so a using declaration is never
		// returned as an AST definition here.
		while (it.hasNext()) {
			IBinding b = ((IASTName) it.next()).resolveBinding();
			if (b instanceof ICPPUsingDeclaration) {
				it.remove();
			}
		}

		if (!names.isEmpty()) {
			return names.toArray(new IASTName[names.size()]);
		}

		// The index fallback also searches across language boundaries, so names from other
		// linkages may be returned.
		return index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
	}

	/**
	 * Finds pure declarations of binding: AST declarations that are also definitions are nulled
	 * and then removed, and the index is searched only if nothing remains.
	 */
	private IName[] findDeclarations(IIndex index, IASTTranslationUnit ast,
			IBinding binding) throws CoreException {
		IASTName[] declNames = ast.getDeclarationsInAST(binding);
		for (int i = 0; i < declNames.length; i++) {
			if (declNames[i].isDefinition())
				declNames[i] = null;
		}
		IName[] names = ArrayUtil.removeNulls(IName.class, declNames);

		if (names.length == 0) {
			return index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
		}
		return names;
	}

	/**
	 * Looks for the counterpart of a name of the given kind: for DEFINITION it searches
	 * declarations first, for any other kind definitions first, and it falls back to the other
	 * search only when the first finds nothing.
	 */
	private IName[] findNames(IIndex index, IASTTranslationUnit ast,
			NameKind kind, IBinding binding) throws CoreException {
		IName[] names;

		if (kind == NameKind.DEFINITION) {
			names = findDeclarations(index, ast, binding);
		} else {
			names = findDefinitions(index, ast, kind, binding);
		}

		if (names.length == 0) {
			if (kind == NameKind.DEFINITION) {
				names = findDefinitions(index, ast, kind, binding);
			} else {
				names = findDeclarations(index, ast, binding);
			}
		}

		return names;
	}

	/**
	 * Resolves the binding behind an AST name or an index fragment name; any other name type, or a
	 * CoreException from the index, gives null.
	 */
	private static IBinding getBinding(IName name) {
		if (name instanceof IASTName) {
			return ((IASTName) name).resolveBinding();
		}

		if (name instanceof IIndexFragmentName) {
			try {
				return ((IIndexFragmentName) name).getBinding();
			} catch (CoreException e) {
			}
		}
		return null;
	}

	/**
	 * Classifies a name, checking definition before declaration; a definition whose binding is a
	 * using declaration is reported as USING_DECL rather than DEFINITION.
	 */
	private static NameKind getNameKind(IName name) {
		if (name.isDefinition()) {
			// using declaration can be definition and declaration at the same
			// time, we only want specific using declarations
			if (getBinding(name) instanceof ICPPUsingDeclaration) {
				return NameKind.USING_DECL;
			}
			return NameKind.DEFINITION;
		}
		if (name.isDeclaration()) {
			return NameKind.DECLARATION;
		}
		return NameKind.REFERENCE;
	}

	/**
	 * Builds or updates the Method for one definition. Unless the definition sits inside a class
	 * or struct body, it first looks for the matching declaration. If one is found, its handle is
	 * reused so both share one Method, and the owner type comes from the declaration. Otherwise
	 * the definition's own handle is used, and its visibility, static flag and icon are set here.
	 * It then records the location, return type and body.
	 */
	private void handleMethodDefinition(IMethod definition) {
		IIndex index = null;
		boolean locked = false;
		try {
			// The index spans dependencies, dependents and extension fragments so that
			// declarations in other projects can be found.
			index = CCorePlugin.getIndexManager().getIndex(
					definition.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT | IIndexManager.ADD_EXTENSION_FRAGMENTS_NAVIGATION);
			// locked is set only after the lock is acquired, so finally releases it only when it
			// was taken.
			index.acquireReadLock();
			locked = true;

			String declarationHandle = null;
			ISourceRange sourceRange = definition.getSourceRange();

			// definitions inside a class or struct body are not resolved
			// against a separate declaration
			if (definition.getParent().getElementType() != ICElement.C_STRUCT
					&& definition.getParent().getElementType() != ICElement.C_CLASS) {
				// try to find the IMethodDeclaration immediately within the
				// Translation unit.
				IASTNode enclosedNode = astTranslationUnit.getNodeSelector(
						astTranslationUnit.getContainingFilename())
						.findEnclosingNode(sourceRange.getStartPos(),
								sourceRange.getLength());

				// Without a function-definition node at this range, the definition is mapped to an
				// index name and its declarations are searched in the index instead.
				if (enclosedNode == null
						|| !(enclosedNode instanceof IASTFunctionDefinition)) {
					final IIndexName name = CDTIndexUI
							.elementToName(index, definition);
					if (name != null) {
						IIndexName[] declarationNames = index.findNames(
								index.findBinding(name), IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

						// With no declaration, the owner falls back to the unknown class and
						// declarationHandle stays null, so the definition keeps its own handle.
						if (declarationNames.length == 0) {
							ParseLogger.getParseLogger().warn(
									"No declarations found for {}",
									new Object[] { definition.getElementName() });
							theType = com.allenex.memoria.core.Class.getUnknownClass();
						} else {
							declarationHandle = findDeclarationHandle(definition,
									declarationNames);
						}
					}
				} else {
					// For a qualified declarator such as A::B::f, only the last segment f is
					// resolved.
					IASTName declName = ((IASTFunctionDefinition) enclosedNode)
							.getDeclarator().getName();
					if (declName instanceof ICPPASTQualifiedName) {
						declName = ((ICPPASTQualifiedName) declName).getLastName();
					}
					IBinding binding = declName.resolveBinding();

					IIndexName[] declarationNames = index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

					// With no index declarations the owner is first set to the unknown class; the
					// branches below may still find a declaration and replace it through
					// setMethodOwner.
					if (declarationNames.length == 0) {
						ParseLogger
								.getParseLogger()
								.warn("No declarations found for {}",
										new Object[] { definition.getElementName() });
						theType = com.allenex.memoria.core.Class.getUnknownClass();

						// An unresolved binding carries candidate bindings, and declarations are
						// gathered from each method candidate.
						if (binding instanceof IProblemBinding) {
							// get the candidate bindings
							final IProblemBinding problem = (IProblemBinding) binding;
							IBinding[] candidates = problem
									.getCandidateBindings();
							ArrayList<IName> declNames = new ArrayList<IName>();

							for (IBinding candidate : candidates) {
								// Only method candidates are examined; any other candidate
								// contributes nothing.
								if (candidate instanceof ICPPMethod) {
									declarationNames = index.findNames(candidate, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
									// Index declarations of the candidate are used directly when
									// any exist.
									if (declarationNames.length != 0) {
										for (IIndexName nme : declarationNames)
											declNames.add(nme);
									} else {
										// try to resolve any using
										// declarations
										Set<IBinding> candBindings = new HashSet<IBinding>();
										Set<IIndexBinding> bindings = new HashSet<IIndexBinding>();

										// collect all bindings introduced by using
										// declarations
										ASTNameCollector nameCollector = new ASTNameCollector(
												candidate.getName());
										// Every AST name spelled like the candidate is collected
										// and then resolved.
										astTranslationUnit.accept(nameCollector);
										IASTName[] names = nameCollector.getNames();
										for (IASTName nme : names) {
											try {
												IBinding nameBinding = nme.resolveBinding();
												// The add on candBindings both records the AST
												// binding and skips bindings already seen, so each
												// one is adapted to the index only once.
												if (nameBinding != null
														&& !(nameBinding instanceof IProblemBinding)
														&& candBindings.add(nameBinding)) {
													bindings.add(index
															.adaptBinding(nameBinding));
												}
											} catch (RuntimeException e) {
												// A runtime failure while resolving one name is
												// logged, and the loop continues with the next name.
												ParseLogger
														.getParseLogger()
														.log(this.getClass()
																.getName(), e);
											}
										}

										// Index bindings declared under the candidate's name in
										// this AST's linkage are looked up by name.
										IndexFilter filter = IndexFilter
												.getDeclaredBindingFilter(
														astTranslationUnit
																.getLinkage()
																.getLinkageID(),
														false);
										IIndexBinding[] idxBindings = index
												.findBindings(candidate
														.getNameCharArray(), false,
														filter,
														new NullProgressMonitor());
										// Index bindings that are adaptations of AST bindings
										// already held are skipped, so candBindings holds each
										// binding in only one form.
										for (IIndexBinding idxBinding : idxBindings) {
											if (!bindings.contains(idxBinding)) {
												candBindings.add(idxBinding);
											}
										}

										// findNames starts from the kind of the definition's own
										// name, so it searches for that name's counterpart first.
										for (IBinding b : candBindings) {
											IName[] resolvedNames = findNames(index, this.astTranslationUnit,
													getNameKind(declName), b);

											// Names of the same kind as the definition's name are
											// nulled and then removed, leaving only counterparts.
											for (int i = 0; i < resolvedNames.length; i++) {
												if (getNameKind(resolvedNames[i]) == getNameKind(declName)) {
													resolvedNames[i] = null;
												}
											}
											IName[] counterpartNames = ArrayUtil.removeNulls(
													IName.class, resolvedNames);
											for (IName decl : counterpartNames) {
												declNames.add(decl);
											}
										}
									}
								}
							}
							// declarationHandle is set only if at least one counterpart was found.
							if (declNames.size() > 0)
								declarationHandle = findDeclarationHandle(
										definition, declNames
												.toArray(new IName[declNames
														.size()]));
						} else if (binding instanceof CPPMethod) {
							// again try the index; maybe the compiler didn't add a
							// problem binding
							// if the type of the method's parent is not exactly
							// given.
							CPPMethod methBinding = (CPPMethod) binding;
							// The resolved method's primary declaration gives a file and an offset
							// at which to look up the model element.
							IASTDeclaration decl = methBinding
									.getPrimaryDeclaration();
							// Without a declaration or a file location, declarationHandle stays
							// null.
							if (decl != null && decl.getFileLocation() != null) {
								ITranslationUnit unit = CoreModelUtil
										.findTranslationUnitForLocation(Path
												.fromOSString(decl.getFileLocation()
														.getFileName()),
												definition.getCProject());
								if (unit != null) {
									ICElement enc = unit.getElementAtOffset(decl
											.getFileLocation().getNodeOffset());
									// Only method declarations, constructors or destructors are taken as method
									// declarations and cast. Any other element, or none, leaves
									// declarationHandle null, so the definition keeps its own
									// handle.
									if (enc == null
											|| (enc.getElementType() != ICElement.C_METHOD_DECLARATION
													&& enc.getElementType() != ICElement.C_CLASS_CTOR && enc
													.getElementType() != ICElement.C_CLASS_DTOR))
										;
									else {
										// Here the element is a method declaration, constructor or
										// destructor, and it supplies both the owner type and the
										// handle.
										IMethodDeclaration m = (IMethodDeclaration) enc;
										setMethodOwner(enc);
										declarationHandle = TypeExtractor
												.getHandleIdentifier(m);
									}
								}
							}
						}

					} else {
						declarationHandle = findDeclarationHandle(definition,
								declarationNames);
					}
				}
			}

			// if there was no declaration handle, use a handle of its own.
			String handleIdentifier = TypeExtractor.getHandleIdentifier(definition);
			// A found declaration handle overrides the definition's own, so the declaration and
			// the definition share one Method entry.
			if (declarationHandle != null)
				handleIdentifier = declarationHandle;

			DefaultModelRepository modelRepository = DefaultModelRepository
					.getModelRepository();

			// The Method is looked up by handle and created only on first sight; the attributes
			// below apply to whichever object is found.
			Method method = modelRepository.findMethod(handleIdentifier);
			if (method == null) {
				String name = definition.getElementName();
				// The name after the last colon is kept: Foo::bar has lastIndexOf 4 and gives bar,
				// while a name with no colon gives -1, so substring(0) keeps it whole.
				name = name.substring(name.lastIndexOf(":") + 1, name.length());
				// Create a new method in the repository
				method = new Method(name);
				modelRepository.addMethod(handleIdentifier, method);
			}

			// Add any basic attributes.
			// NOTE: Add basic attributes, like visibility and isStatic only if
			// there is no declaration handle.

			// Set the method to operator status
			if (definition.isOperator())
				method.setOperator();
			// If the method was originally associated with an
			// IMethodDeclaration (i.e. the declaration occurs before the
			// definition) then
			// the method will exist in the model, but not have certain
			// attributes set.

			method.setStatute(1);
			if (definition.isConstructor())
				method.setConstructor();
			if (definition.isDestructor())
				method.setDestructor();
			// Visibility, static flag and icon are set only when no declaration was found;
			// otherwise they stay as the Method already has them.
			if (declarationHandle == null) {
				// Private maps to access mode 4, public to 1 and protected to 2; any other
				// visibility sets nothing.
				if (definition.getVisibility() == ASTAccessVisibility.PRIVATE)
					method.setAccessMode(4);
				if (definition.getVisibility() == ASTAccessVisibility.PUBLIC)
					method.setAccessMode(1);
				if (definition.getVisibility() == ASTAccessVisibility.PROTECTED)
					method.setAccessMode(2);
				if (definition.isStatic())
					method.setStatic();
				method.setIconID(IconRepository.getInstance().repository
						.putIcon(definition));
			}

			// Set the type that is the scope of the method.
			if (theType == null) {
				// A null owner at this point is replaced by the unknown class, so the location and
				// scope steps below have a type.
				theType = com.allenex.memoria.core.Class.getUnknownClass();
			}

			// Create a new location to map this definition.
			File literalInFile = theType.getLocation().getFile();
			// The file defaults to the owner type's file and is replaced by the repository file
			// registered for the enclosing translation unit.
			ICElement resourceElement = definition.getAncestor(ICElement.C_UNIT);

			if (resourceElement.getElementType() == ICElement.C_UNIT) {
				literalInFile = DefaultModelRepository
						.getModelRepository().findFile(
								TypeExtractor.getHandleIdentifier(resourceElement));
			}
			Location location = new Location(literalInFile);
			// Only definitions whose parent is the translation unit itself are added to the file's
			// list of method definitions.
			if (definition.getParent().getElementType() == ICElement.C_UNIT) {
				literalInFile.addMethodDefinition(method);
			}
			// End is start plus length: a range starting at 120 with length 40 gives characters
			// 120 to 160.
			location.setEndChar(sourceRange.getStartPos()
					+ sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			method.setLocation(location);
			// The name range is computed the same way, from the identifier's start and length.
			method.setNameRange(new NameRange(sourceRange.getIdStartPos(),
					sourceRange.getIdStartPos() + sourceRange.getIdLength()));

			// compute the return type.
			if (!method.isConstructor() && !method.isDestructor()) {
				// Constructors and destructors get no return type.
				method.setReturnType(computeReturnType(definition));
			}

			if (definition.isVirtual())
				method.setVirtual();
			// Need to set the fields and method calls.
			FunctionBody fb = new FunctionBody(method);
			fb.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));
			method.setFunctionBody(fb);
			// The parameter list is emptied before the body is collected, so parameters from an
			// earlier visit do not remain.
			method.getParameterList().clear();
			fb.setLocation(location);
			// The location must be set before this call, because comment extraction inside it
			// reads the method's location file.
			collectVariablesAndFindAccesses(index, definition, fb, method);
			// Scope and owner membership are set last, after theType may have been replaced during
			// declaration matching.
			method.setScope(theType);
			theType.addMethod(method);
		} catch (CModelException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} catch (NullPointerException e) {
			// Null-pointer failures anywhere above are logged like the checked exceptions, and the
			// Method is left as far as it got.
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} catch (InterruptedException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} finally {
			if (locked)
				index.releaseReadLock();
		}
	}

	/**
	 * Picks the declaration a definition belongs to, so both share one Method model object. Names
	 * whose element has a different parameter count are dropped first. One survivor is used
	 * directly. With several, those whose C container ancestor has a different path from
	 * the definition's are dropped, but never the last one. Callers pass at least one name: the
	 * branches below read declNames[0].
	 */
	private String findDeclarationHandle(IMethod definition, IName[] declNames)
			throws CoreException, CModelException {
		/*
		 * method declaration/definition in the source text; resolve to the
		 * appropriate declarations
		 */
		ArrayList<IName> mds = new ArrayList<IName>();
		// mds is the working candidate list; declNames stays intact so later steps can still use
		// it, for instance declNames[0] when every name was dropped.
		for (IName n : declNames)
			mds.add(n);
		for (int i = 0; i < declNames.length; i++) {

			/*
			 * if a name has differing parameter numbers to the definition,
			 * exclude it
			 */
			IASTFileLocation fl = declNames[i].getFileLocation();
			ITranslationUnit unit = null;
			// With no AST file location, the index name's file location is used to find the
			// translation unit.
			if (fl != null) {
				unit = CoreModelUtil.findTranslationUnitForLocation(Path
						.fromOSString(fl.getFileName()), definition
						.getCProject());
			} else {
				if (declNames[i] instanceof IIndexName)
					unit = CoreModelUtil.findTranslationUnitForLocation(
							((IIndexName) declNames[i]).getFile().getLocation(),
							definition.getCProject());
			}
			if (unit != null) {
				// The model element is looked up at the name's offset, taken from the AST location
				// if present and otherwise from the index name.
				ICElement enclosing = unit.getElementAtOffset(fl != null ? fl
						.getNodeOffset() : ((IIndexName) declNames[i]).getNodeOffset());
				// Only method declarations, constructors and destructors are compared; any other
				// element, or none, keeps the name in mds.
				if (enclosing == null
						|| (enclosing.getElementType() != ICElement.C_METHOD_DECLARATION
								&& enclosing.getElementType() != ICElement.C_CLASS_CTOR && enclosing
								.getElementType() != ICElement.C_CLASS_DTOR))
					;
				else {
					IMethodDeclaration m = (IMethodDeclaration) enclosing;
					// A name is dropped when its parameter count differs, for example a
					// two-parameter declaration for a one-parameter definition.
					if (m.getParameterTypes().length != definition
							.getParameterTypes().length) {
						mds.remove(declNames[i]);
					}
				}
			}

		}
		// A single survivor is returned at once if its element is a method declaration; otherwise
		// the general selection below runs on it.
		if (mds.size() == 1) {
			IASTFileLocation fl = mds.get(0).getFileLocation();
			ITranslationUnit unit = null;
			if (fl != null) {
				unit = CoreModelUtil.findTranslationUnitForLocation(Path
						.fromOSString(fl.getFileName()), definition
						.getCProject());
			} else {
				if (mds.get(0) instanceof IIndexName)
					unit = CoreModelUtil.findTranslationUnitForLocation(
							((IIndexName) mds.get(0)).getFile().getLocation(),
							definition.getCProject());
			}
			if (unit != null) {
				ICElement enclosing = unit.getElementAtOffset(fl != null ? fl
						.getNodeOffset() : ((IIndexName) mds.get(0)).getNodeOffset());
				if (enclosing == null
						|| (enclosing.getElementType() != ICElement.C_METHOD_DECLARATION
								&& enclosing.getElementType() != ICElement.C_CLASS_CTOR && enclosing
								.getElementType() != ICElement.C_CLASS_DTOR))
					;
				else {
					IMethodDeclaration dec = (IMethodDeclaration) enclosing;
					setMethodOwner(enclosing);
					return TypeExtractor.getHandleIdentifier(dec);
				}
			}
		} else if (mds.size() != 0) {
			// This loop walks the original array, so remove on a name already dropped does
			// nothing.
			for (int i = 0; i < declNames.length; i++) {
				IASTFileLocation fl = declNames[i].getFileLocation();
				ITranslationUnit unit = null;
				if (fl != null) {
					unit = CoreModelUtil.findTranslationUnitForLocation(Path
							.fromOSString(fl.getFileName()), definition
							.getCProject());
				} else {
					if (declNames[i] instanceof IIndexName)
						unit = CoreModelUtil
								.findTranslationUnitForLocation(
										((IIndexName) declNames[i]).getFile()
												.getLocation(), definition
												.getCProject());
				}
				if (unit != null) {
					ICElement enclosing = unit.getElementAtOffset(fl != null ? fl
							.getNodeOffset() : ((IIndexName) declNames[i]).getNodeOffset());
					if (enclosing == null
							|| (enclosing.getElementType() != ICElement.C_METHOD_DECLARATION
									&& enclosing.getElementType() != ICElement.C_CLASS_CTOR && enclosing
									.getElementType() != ICElement.C_CLASS_DTOR))
						;
					else {
						IMethodDeclaration dec = (IMethodDeclaration) enclosing;
						if (dec.getAncestor(ICElement.C_CCONTAINER) != null) {
							if (!dec.getAncestor(ICElement.C_CCONTAINER)
									.getPath().equals(
											definition.getAncestor(ICElement.C_CCONTAINER)
													.getPath())) {
								// The size check keeps the last candidate: if two remaining names
								// both lie in other folders, only the first is removed.
								if (mds.size() > 1)
									mds.remove(declNames[i]);
							}
						}
					}
				}
			}
		} else {
			// Every name was dropped by parameter count, so the first original name is tried
			// anyway.
			IASTFileLocation fl = declNames[0].getFileLocation();
			ITranslationUnit unit = null;
			if (fl != null) {
				unit = CoreModelUtil.findTranslationUnitForLocation(Path
						.fromOSString(fl.getFileName()), definition
						.getCProject());
			} else {
				if (declNames[0] instanceof IIndexName)
					unit = CoreModelUtil.findTranslationUnitForLocation(
							((IIndexName) declNames[0]).getFile().getLocation(),
							definition.getCProject());
			}
			if (unit != null) {
				ICElement enclosing = unit.getElementAtOffset(fl != null ? fl
						.getNodeOffset() : ((IIndexName) declNames[0]).getNodeOffset());
				if (enclosing == null
						|| (enclosing.getElementType() != ICElement.C_METHOD_DECLARATION
								&& enclosing.getElementType() != ICElement.C_CLASS_CTOR && enclosing
								.getElementType() != ICElement.C_CLASS_DTOR))
					;
				else {
					IMethodDeclaration dec = (IMethodDeclaration) enclosing;
					setMethodOwner(enclosing);
					return TypeExtractor.getHandleIdentifier(dec);
				}
			}
		}
		// Among the remaining names, the first method declaration is taken, and any later one
		// whose parameter type strings equal the definition's replaces it, so the last exact match
		// wins. For example, A(int) and C(int) kept for f(int) with equal strings give C.
		if (mds.size() >= 1) {
			// More than one candidate declaration remains for this definition
			// (usually definitions for templates); take the first one, or the
			// one where the signature matches.
			IMethodDeclaration decl = null;
			for (IName declName : mds) {
				IASTFileLocation fl = declName.getFileLocation();
				ITranslationUnit unit = null;
				if (fl != null) {
					unit = CoreModelUtil.findTranslationUnitForLocation(Path
							.fromOSString(fl.getFileName()), definition
							.getCProject());
				} else {
					if (declName instanceof IIndexName)
						unit = CoreModelUtil.findTranslationUnitForLocation(
								((IIndexName) declName).getFile().getLocation(),
								definition.getCProject());
				}
				if (unit != null) {
					ICElement e = unit.getElementAtOffset(fl != null ? fl
							.getNodeOffset() : ((IIndexName) declName).getNodeOffset());
					if (e == null
							|| (e.getElementType() != ICElement.C_METHOD_DECLARATION
									&& e.getElementType() != ICElement.C_CLASS_CTOR && e
									.getElementType() != ICElement.C_CLASS_DTOR))
						;
					else {
						// setMethodOwner runs on every choice, so theType ends up as the owner of
						// the declaration finally returned.
						if (decl == null) {
							decl = (IMethodDeclaration) e;
							setMethodOwner(e);
						} else if (this.areIdentical(definition
								.getParameterTypes(), ((IMethodDeclaration) e).getParameterTypes())) {
							decl = (IMethodDeclaration) e;
							setMethodOwner(e);
						}
					}
				}
			}
			// null is returned when no remaining name resolves to a method declaration.
			if (decl != null) {
				return TypeExtractor.getHandleIdentifier(decl);
			} else
				return null;
		} else {
			IASTFileLocation fl = declNames[0].getFileLocation();
			ITranslationUnit unit = null;
			if (fl != null) {
				unit = CoreModelUtil.findTranslationUnitForLocation(Path
						.fromOSString(fl.getFileName()), definition
						.getCProject());
			} else {
				if (declNames[0] instanceof IIndexName)
					unit = CoreModelUtil.findTranslationUnitForLocation(
							((IIndexName) declNames[0]).getFile().getLocation(),
							definition.getCProject());
			}
			if (unit != null) {
				ICElement e = unit.getElementAtOffset(fl != null ? fl
						.getNodeOffset() : ((IIndexName) declNames[0]).getNodeOffset());
				if (e == null
						|| (e.getElementType() != ICElement.C_METHOD_DECLARATION
								&& e.getElementType() != ICElement.C_CLASS_CTOR && e
								.getElementType() != ICElement.C_CLASS_DTOR))
					;
				else {
					IMethodDeclaration dec = (IMethodDeclaration) e;
					setMethodOwner(e);
					return TypeExtractor.getHandleIdentifier(dec);
				}
			}
		}
		return null;
	}

	/**
	 * Compare the types in typesA and typesB and returns true iff they are all
	 * identical.
	 */
	private boolean areIdentical(String[] typesA, String[] typesB) {
		// Arrays of different length differ at once; otherwise the strings are compared in order
		// with equals, so any difference in spelling counts as a mismatch.
		if (typesA.length != typesB.length)
			return false;
		for (int i = 0; i < typesB.length; i++) {
			if (!typesA[i].equals(typesB[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the type owning the given method declaration as the current type.
	 */
	private void setMethodOwner(ICElement enclosing) {
		// The caller must pass a method declaration; the cast fails for anything else.
		IMethodDeclaration m = (IMethodDeclaration) enclosing;
		// A class ancestor is preferred, and a struct ancestor is used only when there is none.
		enclosing = m.getAncestor(ICElement.C_CLASS);
		if (enclosing == null)
			enclosing = m.getAncestor(ICElement.C_STRUCT);
		if (enclosing != null) {
			com.allenex.memoria.core.Class theClass = new com.allenex.memoria.core.Class(
					enclosing.getElementName());
			// Template declarations become a GenericClass instead of a plain class.
			if (enclosing instanceof IStructureTemplateDeclaration) {
				theClass = new GenericClass(enclosing.getElementName());
			}
			ExplicitlyDefinedType type = DefaultModelRepository
					.getModelRepository().findType(
							TypeExtractor.getHandleIdentifier(enclosing));
			// A type already registered under the same handle is reused in place of the new
			// object.
			if (type != null) {
				theClass = (com.allenex.memoria.core.Class) type;
			}
			// The owner becomes whatever addType returns for the handle.
			theType = (DataAbstraction) DefaultModelRepository.getModelRepository().addType(
					TypeExtractor.getHandleIdentifier(enclosing), theClass);
		} else {
			// A declaration outside any class or struct is owned by the unknown class.
			theType = com.allenex.memoria.core.Class.getUnknownClass();
		}
	}

	/**
	 * Visit all nodes that are descendants of this node in the source code and
	 * collect all of the variables. In addition, record variable accesses and
	 * all calls made to methods. The visitor takes care of any type resolution
	 * that is necessary.
	 * 
	 * @param index
	 *            The index (for looking up other stuff)
	 * @param enclosed
	 *            The IMethodDeclaration we are interested in.
	 * @param fb
	 *            The FunctionBody model object to which variables should be
	 *            added.
	 * @param accesingMethod
	 *            The Method model object
	 */
	private void collectVariablesAndFindAccesses(IIndex index,
			IMethodDeclaration enclosed, FunctionBody fb,
			Method accesingMethod) {
		// The body node is found in the current AST from the element's source range, so that range
		// is read as an offset in this AST's file.
		IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
		try {
			IASTNode enclosing = nodeSelector.findEnclosingNode(enclosed
					.getSourceRange().getStartPos(), enclosed.getSourceRange()
					.getLength());

			// Anything other than a function definition or simple declaration is skipped, leaving
			// comments, operations and metrics unset.
			if (enclosing == null
					|| !(enclosing instanceof IASTFunctionDefinition || enclosing instanceof IASTSimpleDeclaration))
				return;

			// Collect any comments associated with the method.
			accesingMethod.setComments(CommentVisitor.extractComments(
					enclosing.getTranslationUnit(), enclosing, accesingMethod
							.getLocation().getFile()));
			// add the local operations
			OperationASTVisitor operationVisitor = OperationASTVisitor
					.instance(enclosed, accesingMethod, fb, index, theType
							.getFile());
			// The operation visitor walks the whole enclosing node, and its counters are read only
			// after this walk.
			enclosing.accept(operationVisitor);
			// Add some metrics
			if (fb != null) {
				// Declarations pass a null body, so for them the walk still runs but no metrics
				// are stored.
				fb.setCyclomaticNumber(operationVisitor.getCyclo());
				fb.setMaxNestingLevel(operationVisitor.getMaxNesting());
				fb.setNumberOfDecisions(operationVisitor.getNoDecisions());
				fb.setNumberOfExceptions(operationVisitor.getNoExceptions());
				fb.setNumberOfExits(operationVisitor.getNoExits());
				fb.setNumberOfLoops(operationVisitor.getNoLoops());
				fb.setNumberOfStatements(operationVisitor.getNoStatements());
			}
		} catch (CModelException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
	}

	/**
	 * Handle a single method declaration.
	 * 
	 * @param declaration
	 *            the IMethodDeclaration to extract data about.
	 */
	private void handleMethodDeclaration(IMethodDeclaration declaration) {
		IIndex index = null;
		boolean locked = false;
		try {
			// This index leaves out extension fragments, unlike the one opened for definitions.
			index = CCorePlugin.getIndexManager().getIndex(
					declaration.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			index.acquireReadLock();
			locked = true;

			// A declaration is always stored under its own handle, the same handle a matched
			// definition reuses.
			String handleIdentifier = TypeExtractor
					.getHandleIdentifier(declaration);

			DefaultModelRepository modelRepository = DefaultModelRepository
					.getModelRepository();

			// As for definitions, the Method is created only on first sight of this handle.
			Method method = modelRepository.findMethod(handleIdentifier);
			if (method == null) {
				String name = declaration.getElementName();
				name = name.substring(name.lastIndexOf(":") + 1, name.length());
				// Create a new method in the repository
				method = new Method(name);
				modelRepository.addMethod(handleIdentifier, method);
			}
			// Collect the variable declarations and function calls (don't do
			// this on a definition!)
			if (method.getBody() == null)
				collectVariablesAndFindAccesses(index, declaration, null,
						method);

			// Failures while setting attributes are logged by these inner handlers; the outer ones
			// cover getting the index, the lock, the handle and the body collection.
			try {
				method.setStatute(1);
				if (declaration.isPureVirtual())
					method.setAbstract();
				if (declaration.isConstructor())
					method.setConstructor();
				if (declaration.isDestructor())
					method.setDestructor();
				// Unlike a definition, a declaration always applies visibility and the static
				// flag, overwriting any values set earlier.
				if (declaration.getVisibility() == ASTAccessVisibility.PRIVATE)
					method.setAccessMode(4);
				if (declaration.getVisibility() == ASTAccessVisibility.PUBLIC)
					method.setAccessMode(1);
				if (declaration.getVisibility() == ASTAccessVisibility.PROTECTED)
					method.setAccessMode(2);
				if (declaration.isStatic())
					method.setStatic();
				// The location is set only while the method still points at the unknown file, so a
				// location recorded by a definition is kept; the owner type's file is used here.
				if (method.getLocation().getFile().equals(File.getUnknownFile())) {
					// Set the location of the declaration
					Location location = new Location(theType.getLocation()
							.getFile());
					// Start, end and name range follow the same start-plus-length arithmetic as
					// for definitions.
					ISourceRange sourceRange = declaration.getSourceRange();
					location.setEndChar(sourceRange.getStartPos()
							+ sourceRange.getLength());
					location.setStartChar(sourceRange.getStartPos());

					method.setLocation(location);
					method
							.setNameRange(new NameRange(sourceRange
									.getIdStartPos(), sourceRange
									.getIdStartPos()
									+ sourceRange.getIdLength()));
				}

				// compute the return type.
				if (!method.isConstructor() && !method.isDestructor()) {
					method.setReturnType(computeReturnType(declaration));
				}

				// Attach the method to its scope.
				method.setScope(theType);
				// theType is the owner passed to instance, or the one last chosen while matching a
				// definition.
				theType.addMethod(method);
				if (declaration.isVirtual())
					method.setVirtual();
				// The icon is taken from the declaration every time, replacing any earlier one.
				method.setIconID(IconRepository.getInstance().repository
						.putIcon(declaration));

			} catch (CModelException e) {
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			} catch (CoreException e) {
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			} catch (NullPointerException e) {
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			}
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} catch (InterruptedException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} finally {
			if (locked)
				index.releaseReadLock();
		}
	}

	/**
	 * Return the (fully qualified) return type of the IMethodDeclaration
	 * passed here as Type.
	 * 
	 * @param declaration
	 *            The declaration of the method.
	 * @return The return type of the method.
	 * @throws CoreException
	 */
	private Type computeReturnType(IMethodDeclaration declaration) throws CoreException {
		// The first declaration-specifier child of the enclosing declaration is taken as the
		// return type.
		IASTFileLocation fl = astTranslationUnit.getFileLocation();
		if (fl != null) {
			IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(fl.getFileName());
			try {
				IASTNode enclosing = nodeSelector.findEnclosingNode(declaration
						.getSourceRange().getStartPos(), declaration
						.getSourceRange().getLength());
				// Only function definitions and simple declarations are searched for a specifier.
				if (enclosing != null
						&& (enclosing instanceof IASTFunctionDefinition || enclosing instanceof IASTSimpleDeclaration)) {
					IASTNode[] children = ((IASTDeclaration) enclosing)
							.getChildren();
					for (IASTNode child : children) {
						if (child instanceof IASTDeclSpecifier) {
							return TypeExtractor.extractType(declaration
									.getCProject(), (IASTDeclSpecifier) child);
						}
					}
				}
			} catch (CModelException e) {
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			}
		} else {
			ParseLogger
					.getParseLogger()
					.warn(
							"IASTTranslationUnit.getFileLocation returned null for {}",
							new Object[] { astTranslationUnit.getFilePath() });
		}
		// When no specifier is found, or the lookup fails, the unknown class is registered with a
		// null handle and returned.
		return DefaultModelRepository.getModelRepository().addType(null,
				com.allenex.memoria.core.Class.getUnknownClass());
	}



	/**
	 * Return an instance of the method analyzer (pseudo-constructor).
	 */
	public static ICElementVisitor instance(DataAbstraction theClass,
			IASTTranslationUnit ast) {
		// Creates the shared visitor on first use and re-initializes it on every call, so each
		// caller gets the same object with new fields.
		if (instance == null)
			instance = new MethodVisitor();
		initialize(theClass, ast);
		return instance;
	}

	/**
	 * Since instances are (sometimes) reused, the re-initialize method must be
	 * applied each time the visitor is reused.
	 */
	private static void initialize(DataAbstraction theClass,
			IASTTranslationUnit ast) {
		// Both fields are overwritten, which drops any owner type chosen during earlier matching.
		instance.astTranslationUnit = ast;
		instance.theType = theClass;
	}
	
	/**
	 * Kinds of name used when matching a definition's name to counterparts of another kind.
	 */
	private enum NameKind {
		REFERENCE, DECLARATION, USING_DECL, DEFINITION
	}
}
