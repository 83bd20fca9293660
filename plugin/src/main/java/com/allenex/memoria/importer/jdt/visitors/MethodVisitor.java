/*
 * Imports one Eclipse JDT method into the memoria model. It finds or creates the Method entity and
 * records its modifiers, source location and body metrics, then its local variables and
 * parameters, the fields and variables it accesses, its calls, annotations, return type and
 * exceptions. A caller must first obtain the shared instance through instance(...), which sets the
 * enclosing type, the DOM CompilationUnit and the comment map; visit then reads them. While one
 * method is being handled, localToMethod maps JDT variable ids to model variables. The parameter
 * code and LocalVariableVisitor fill it, and the access and invocation visitors read it.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.infusion.util.Profiler;
import com.allenex.memoria.core.Access;
import com.allenex.memoria.core.Annotation;
import com.allenex.memoria.core.AnnotationInstance;
import com.allenex.memoria.core.AnnotationProperty;
import com.allenex.memoria.core.Attribute;
import com.allenex.memoria.core.Call;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Function;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.IEntityWithLocation;
import com.allenex.memoria.core.LocalVariable;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Parameter;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.Variable;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * One instance serves every method. Each instance(...) call overwrites its context, so a field
 * value is valid only until the next call.
 */
public class MethodVisitor implements IVisitor {
	/**
	 * The type that declares the method being handled. It supplies the file, the statute and the
	 * scope, and the new method is added to it.
	 */
	private DataAbstraction dataAbstraction;

	/**
	 * The DOM tree that findASTMethod searches by name range to get the MethodDeclaration behind a
	 * JDT IMethod.
	 */
	private CompilationUnit compilationUnit;

	/**
	 * Created lazily by instance(...), then reinitialized on every later call rather than
	 * recreated.
	 */
	private static MethodVisitor instance;

	/**
	 * Keys are IVariableBinding variable ids and values are Parameter or LocalVariable entities.
	 * It is created at the start of handleMethod and set to null at its end, so it is null outside
	 * a method import.
	 */
	private HashMap<Integer, Variable> localToMethod;

	/**
	 * Comments keyed by the AST node they belong to. handleMethod looks them up with the method's
	 * MethodDeclaration.
	 */
	private Map<ASTNode, List<Comment>> map;

	private MethodVisitor() {
	}

	/**
	 * Only elements of kind METHOD are handled; anything else is ignored. Every exception is
	 * printed and swallowed, so one failing method does not stop the caller.
	 */
	public void visit(IJavaElement method) {
		
		try {
					
			if (method.getElementType() == IJavaElement.METHOD) {
				IMethod jdtMethod = (IMethod) method;

				Profiler.enter("handleMethod");
				Function function = handleMethod(jdtMethod);
				Profiler.leave("handleMethod");
				
				// Kept so that, after local and anonymous types declared inside the method are
				// visited, this visitor points again at the type that declares the method,
				// whatever the nested visit left in the shared state.
				DataAbstraction outerDataAbstraction = this.dataAbstraction;

				try {
					for (IJavaElement child : jdtMethod.getChildren()) {
						if (child.getElementType() == IJavaElement.TYPE) {
							// Types nested in the method get the new Function as their enclosing
							// element, together with this visitor's file, AST and comment map.
							ClassVisitor.instance(this.dataAbstraction.getFile(), function,
									this.compilationUnit, map).visit(child);
						}
					}
					// The restore runs only when the loop finishes; if getChildren throws, the
					// catch below leaves dataAbstraction as the nested visits set it.
					this.dataAbstraction = outerDataAbstraction;
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Builds or completes the Method in a fixed order. Modifiers and location come from the JDT
	 * element. Everything after findASTMethod needs the DOM declaration, and is skipped when none
	 * is found.
	 */
	private Function handleMethod(IMethod jdtMethod) {
		
		//initialize the hashmap
		this.localToMethod = new HashMap<Integer, Variable>();
		
		Method method;
		// Reuses a method already registered under the same handle identifier, such as one created
		// earlier as a call target in addCalls. Otherwise createMethod registers a new one.
		method = DefaultModelRepository.getModelRepository().findMethod(jdtMethod.getHandleIdentifier());
		if(method == null) {
			method = createMethod(jdtMethod);
		}
		
		method.setIconID(IconRepository.getInstance().repository.putIcon(jdtMethod));
		
		try {
			method.setNameRange(new NameRange(jdtMethod.getNameRange().getOffset(), jdtMethod.getNameRange().getOffset() + jdtMethod.getNameRange().getLength()));
			method.setHandleID(jdtMethod.getHandleIdentifier());
		} catch (JavaModelException e2) {
			e2.printStackTrace();
		}
		
		try {
			// Interface methods start as public and abstract. The flag checks that follow run in
			// order, and each later match overwrites the access mode: 1 for public, 4 for private,
			// 3 for package default, 2 for protected.
			if(jdtMethod.getDeclaringType().isInterface()) {
				method.setAccessMode(1);
				method.setAbstract();
			}
			
			if(jdtMethod.isConstructor()) {
				method.setConstructor();
			}
			
			if(Flags.isAbstract(jdtMethod.getFlags())) {
				method.setAbstract();
			}
			
			if(Flags.isPrivate(jdtMethod.getFlags())) {
				method.setAccessMode(4);
			}
			
			if(Flags.isPublic(jdtMethod.getFlags())) {
				method.setAccessMode(1);
			}
			
			if(Flags.isPackageDefault(jdtMethod.getFlags()) && !jdtMethod.getDeclaringType().isInterface()) {
				method.setAccessMode(3);
			}
			
			if(Flags.isProtected(jdtMethod.getFlags())) {
				method.setAccessMode(2);
			}
			
			if(Flags.isStatic(jdtMethod.getFlags())) {
				method.setStatic();
			}
			
			if(Flags.isFinal(jdtMethod.getFlags())) {
				method.setFinal();
			}
		} catch (JavaModelException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		
		// The location is placed in the file of the declaring type. Its end is the end of the JDT
		// source range.
		Location location = new Location(this.dataAbstraction.getLocation().getFile());
	
		try {
			ISourceRange range = jdtMethod.getSourceRange();
			location.setEndChar(range.getOffset() + range.getLength());
			
			//Annotations and javadoc have to be included into the location info, as well!
			int startChar = range.getOffset();
			IAnnotation[] annotations = jdtMethod.getAnnotations();
			if(annotations.length > 0) {
				for(IAnnotation annotation: annotations) {
					ISourceRange annotationRange = annotation.getSourceRange();
					if(annotationRange.getOffset() < startChar) {
						startChar = annotationRange.getOffset();
					}
				}
			}
			
			ISourceRange javaDoc = jdtMethod.getJavadocRange();
			if(javaDoc != null) {
				if(javaDoc.getOffset() < startChar) {
					startChar = javaDoc.getOffset();
				}
			}
			
			location.setStartChar(startChar);
			method.setLocation(location);
		} catch (JavaModelException e1) {
			ParseLogger.getParseLogger().log(getClass().getName(), e1);
		}
		
		// The body shares the method's Location object, so a later change to one also shows in the
		// other.
		FunctionBody functionBody = new FunctionBody(method);
		functionBody.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));
		method.setFunctionBody(functionBody);
		functionBody.setLocation(location);
		// The statute and scope come from the declaring type. The method is added to that type
		// whether it was just created or found in the repository.
		method.setStatute(this.dataAbstraction.getStatute());
		method.setScope(this.dataAbstraction);
		this.dataAbstraction.addMethod(method);
		
		// A null result, for example when the name range does not lead to a MethodDeclaration,
		// leaves the method without metrics, variables, accesses, calls, annotations, return type
		// or exceptions.
		MethodDeclaration methodDecl = findASTMethod(jdtMethod);

		if(methodDecl != null) {
			SimpleName methodName = methodDecl.getName();
			method.setNameRange(new NameRange(methodName.getStartPosition(), methodName.getStartPosition() + methodName.getLength()));
			
			// look for comments for that method
			List<Comment> comments = map.get(methodDecl);
			// A method with no entry in the comment map keeps whatever comments it already had.
			if(comments != null) {
				ArrayList<Location> methodComments = new ArrayList<Location>();
				for (Comment comment : comments) {
					Location commentLocation = new Location(this.dataAbstraction.getFile());
					commentLocation.setStartChar(comment.getStartPosition());
					commentLocation.setEndChar(comment.getStartPosition() + comment.getLength());
					methodComments.add(commentLocation);
				}
				methodComments.trimToSize();
				method.setComments(methodComments);
			}
			
			// A single pass over the declaration gives every metric stored on the body below.
			MethodInformationVisitor informationVisitor = new MethodInformationVisitor(methodDecl);
			methodDecl.accept(informationVisitor);
			functionBody.setCyclomaticNumber(informationVisitor.getCyclomaticComplexity());
			functionBody.setMaxNestingLevel(informationVisitor.getMaxNesting());
			functionBody.setNumberOfDecisions(informationVisitor.getNumberOfDecisions());
			functionBody.setNumberOfExceptions(informationVisitor.getNumberOfCatchClauses());
			functionBody.setNumberOfExits(informationVisitor.getNumberOfExits());
			functionBody.setNumberOfLoops(informationVisitor.getNumberOfLoops());
			functionBody.setNumberOfStatements(informationVisitor.getNumberOfStatements());
			
			// This has to run before addAccesses and addCalls, because it fills localToMethod,
			// which their visitors read to resolve variable ids.
			addLocalVariablesAndParameters(jdtMethod, functionBody, method, methodDecl);
			
			// add all the accesses to local and class variables
			addAccesses(jdtMethod, method, functionBody, methodDecl);
			
			// add all the calls from these methods
			addCalls(jdtMethod, method, functionBody, methodDecl);
			
			//add the annotations to the method
			try {
				for(IAnnotation annotation: jdtMethod.getAnnotations()) {
					
					/* It is possible that two different entities use the same simple name for an annotation - the name alone is
					 * not unique enough, so we try to use codeSelect to find out the exact entity. If there is only one possibility
					 * for code select, then we can use the resulting IJavaElement to find the entity in our database. Otherwise, we
					 * need to create a new Annotation instance in our database with the simple name of this annotation.    
					 */
					ICompilationUnit cu = (ICompilationUnit) jdtMethod.getAncestor(IJavaElement.COMPILATION_UNIT);
					// Reconciling brings the working copy's structure up to date before
					// codeSelect; NO_AST asks for no AST back.
					cu.reconcile(ICompilationUnit.NO_AST, false, null, null);
					IJavaElement[] selectedElements = cu.codeSelect(annotation.getSourceRange().getOffset() + 1, 0); //skip the '@' so that the annotation type gets selected
					// For zero or several matches, the simple name serves as both repository key
					// and name. Properties are created directly instead of through the annotation,
					// and a null value is stored as the text "null".
					if(selectedElements.length != 1) { //the annotation type cannot be determined uniquely, so the simple name is used
						String annotationName = annotation.getElementName();
						Annotation dbAnno = DefaultModelRepository.getModelRepository().addAnnotation(annotationName, annotationName);
						dbAnno.setStatute(2);
	
						AnnotationInstance annoInstance = new AnnotationInstance(dbAnno);
						for(IMemberValuePair pair:annotation.getMemberValuePairs()) {
							String name = pair.getMemberName();
							annoInstance.addAnotationProperyValuePair(new AnnotationProperty(name), pair.getValue() != null?pair.getValue().toString():"null");
						}
						annoInstance.setAnnotatedElement(method);
						method.addAnnotationInstance(annoInstance);
					} else {
						IJavaElement classOfAnnotation = selectedElements[0];
						// A single match that is not a type adds no annotation instance. For a
						// type, its handle identifier is the key and properties are registered on
						// the Annotation itself.
						if(classOfAnnotation instanceof IType) {
							Annotation classAnno = DefaultModelRepository.getModelRepository().addAnnotation(classOfAnnotation.getHandleIdentifier(), classOfAnnotation.getElementName());
							classAnno.setStatute(2);
							
							AnnotationInstance annoInstance = new AnnotationInstance(classAnno);
							for(IMemberValuePair pair:annotation.getMemberValuePairs()) {
								String name = pair.getMemberName();
								annoInstance.addAnotationProperyValuePair(classAnno.addAnnotationProperty(name), pair.getValue() != null?pair.getValue().toString():"null");
							}
							annoInstance.setAnnotatedElement(method);
							method.addAnnotationInstance(annoInstance);
						}
					}
				}
			} catch (JavaModelException e3) {
				e3.printStackTrace();
			}
			
			// getReturnType2 gives null for constructors, so they receive the "_unknown_" type.
			method.setReturnType(getReturnType(methodDecl));
			
			searchForExceptions(method, methodDecl);
		}
		
		// Cleared so that ids from this method cannot match variables of the next method.
		this.localToMethod = null;
		
		return method;
	}

	/**
	 * Runs NodeFinder over the JDT name range and accepts the covering node only when it is a Name
	 * whose parent is a MethodDeclaration. Any other shape, or a failure to read the name range,
	 * yields null.
	 */
	private MethodDeclaration findASTMethod(IMethod jdtMethod) {
		MethodDeclaration methodDecl;

		try {
			ASTNode name = NodeFinder.perform(this.compilationUnit, jdtMethod.getNameRange());
			if (name instanceof Name) {
				ASTNode astMethod = ((Name) name).getParent();

				if(astMethod instanceof MethodDeclaration) {
					methodDecl = (MethodDeclaration) astMethod;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (JavaModelException e1) {
			e1.printStackTrace();
			return null;
		}
		return methodDecl;
	}
	
	/**
	 * Locals are collected first. LocalVariableVisitor registers each resolved one in
	 * localToMethod, and each becomes a local of the body, scoped to the method. Parameters follow
	 * from the declaration's parameter list.
	 */
	private void addLocalVariablesAndParameters(IMethod jdtMethod, FunctionBody functionBody, Function method, MethodDeclaration methodDecl) {
			
		//Local Variables
		LocalVariableVisitor localVariableVisitor = new LocalVariableVisitor(jdtMethod, this.dataAbstraction.getLocation().getFile());
		localVariableVisitor.process(methodDecl);
		List<LocalVariable> localVariables = localVariableVisitor.getLocalVariables();
				
		Iterator<LocalVariable> iterator = localVariables.iterator();
		while(iterator.hasNext()) {
			LocalVariable localVariable = iterator.next();
			functionBody.addLocalVar(localVariable);
			localVariable.setScope(method);
		}
		
		//Parameters
		List<SingleVariableDeclaration> params = methodDecl.parameters();
		for (SingleVariableDeclaration variableDecl: params) {
			// With a binding, the parameter gets its resolved type and is registered under its
			// variable id, so later accesses to it can be matched.
			IVariableBinding binding = variableDecl.resolveBinding();
			if(binding != null) {				
				ITypeBinding type = binding.getType();
				
				int id = binding.getVariableId();
				
				SimpleName name = variableDecl.getName();
				
				Parameter parameter = new Parameter(name.toString());
				
				parameter.setType(TypeExtractor.getTypeFromBinding(type));
				
				parameter.setNameRange(new NameRange(name.getStartPosition(), name.getStartPosition() + name.getLength()));
				parameter.setHandleID(jdtMethod.getHandleIdentifier());
				
				this.localToMethod.put(id, parameter);
			
				functionBody.getScope().addParameter(parameter);
				parameter.setScope(method);
			} else {
				//If the binding is null, the parameter type cannot be resolved.
				//The parameter is still created, with an unknown type, to keep the right amount of parameters!
				
				SimpleName name = variableDecl.getName();
				
				// An unresolved parameter keeps its place in the count. Its unknown type is keyed
				// and named by the type's source text, such as "Foo<Bar>". It is not put in
				// localToMethod and gets no handle id.
				Parameter parameter = new Parameter(name.toString());
				
				parameter.setType(DefaultModelRepository.getModelRepository().addUnknownType(variableDecl.getType().toString(), variableDecl.getType().toString()));
				
				parameter.setNameRange(new NameRange(name.getStartPosition(), name.getStartPosition() + name.getLength()));
				
				functionBody.getScope().addParameter(parameter);
				parameter.setScope(method);
			}
		}
	}
	
	/**
	 * Records three lists: types named in the throws clause, types in throw statements, and types
	 * in catch clauses. Only results that are model Classes are added; other Type kinds are
	 * dropped.
	 */
	private void searchForExceptions(Function method, MethodDeclaration methodDecl) {
		
		List<Name> exceptionList = methodDecl.thrownExceptions();
		for(Name exceptionName:exceptionList) {
			Type type;
			IBinding binding = exceptionName.resolveBinding();
			if(binding instanceof ITypeBinding) {
				type = TypeExtractor.getTypeFromBinding((ITypeBinding) binding);
			} else {
				// A throws entry whose binding is not a type binding becomes the shared
				// "_unknown_" type.
				type = DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
			}
			if(type instanceof com.allenex.memoria.core.Class) {
				method.addException((com.allenex.memoria.core.Class) type);
			}
		}
		
		//additionally we skim the method body for any thrown and catched exceptions
		ExceptionVisitor exceptionVisitor = new ExceptionVisitor();
		// The walk covers the whole declaration, so throw and catch statements in lambdas and
		// anonymous classes inside the method are counted too.
		exceptionVisitor.process(methodDecl);
		
		List<Type> thrownExceptions = exceptionVisitor.getThrownExceptions();
		for(Type type:thrownExceptions) {
			if(type instanceof com.allenex.memoria.core.Class) {				
				method.addThrowedException((com.allenex.memoria.core.Class) type);
			}
		}
				
		List<Type> catchedExceptions = exceptionVisitor.getCatchedExceptions();
		for(Type type:catchedExceptions) {
			if(type instanceof com.allenex.memoria.core.Class) {				
				method.addCatchedException((com.allenex.memoria.core.Class) type);
			}
		}
	}
	
	private Type getReturnType(MethodDeclaration methodDecl) {
		org.eclipse.jdt.core.dom.Type astReturnType = methodDecl.getReturnType2();
		
		if(astReturnType != null) {
			ITypeBinding typeBinding = astReturnType.resolveBinding();
			return TypeExtractor.getTypeFromBinding(typeBinding);
		}
		
		//otherwise we return an unknown type
		return DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
	}
	
	/**
	 * Registering under the handle identifier lets a later findMethod with the same handle return
	 * this object.
	 */
	private Method createMethod(IMethod method) {
		Method returnMethod = new Method(method.getElementName());
		DefaultModelRepository.getModelRepository().addMethod(method.getHandleIdentifier(), returnMethod);
		return returnMethod;
	}
	
	/**
	 * Overwrites all three context fields of the shared instance. Callers that need the earlier
	 * values must save them, as visit does for dataAbstraction.
	 */
	private static void initialize(DataAbstraction da, CompilationUnit cu, Map<ASTNode, List<Comment>> coms) {
		instance.dataAbstraction = da;
		instance.compilationUnit = cu;
		instance.map = coms;
	}

	/**
	 * @param da
	 * @param cu
	 * @param coms
	 * @return the shared visitor, initialized with the given arguments
	 */
	public static MethodVisitor instance(DataAbstraction da, CompilationUnit cu, Map<ASTNode, List<Comment>> coms) {
		// Not synchronized; the lazy creation and reinitialization assume one caller at a time.
		if (instance == null)
			instance = new MethodVisitor();
		initialize(da, cu, coms);
		return instance;
	}
	
	/**
	 * Resolved callees come back grouped by IMethod with every call-site location. Callees that
	 * cannot be resolved come back as ready-made Method objects.
	 */
	private void addCalls(IMethod jdtMethod, Method method, FunctionBody functionBody, MethodDeclaration methodDecl) {
		MethodInvocationVisitor invocationVisitor = new MethodInvocationVisitor(jdtMethod.getCompilationUnit(), this.localToMethod);
		invocationVisitor.process(methodDecl, method);
		
		Map<IMethod, List<Location>> calledMethods = invocationVisitor.getCalledMethods();
		for (IMethod calledJdtMethod : calledMethods.keySet()) {
			Method calledMethod = DefaultModelRepository.getModelRepository().findMethod(calledJdtMethod.getHandleIdentifier());
			if (calledMethod == null) {
				calledMethod = DefaultModelRepository.getModelRepository().addMethod(calledJdtMethod.getHandleIdentifier(), new Method(calledJdtMethod.getElementName()));
				
				// library methods are attached to their declaring type
				if (calledJdtMethod.isBinary() || calledJdtMethod.isReadOnly()) {
					calledMethod.setStatute(2);
					IType declaringType = calledJdtMethod.getDeclaringType();
					if (declaringType != null) {
						Object scope = DefaultModelRepository.getModelRepository().findType(declaringType.getHandleIdentifier());
						if (scope == null) {
							scope = TypeExtractor.createType(declaringType);
						}
						if (scope instanceof DataAbstraction) {
							DataAbstraction scopeAbstraction = (DataAbstraction) scope;
							calledMethod.setScope(scopeAbstraction);
							scopeAbstraction.addMethod(calledMethod);
						}
					} else {
						calledMethod.setScope(com.allenex.memoria.core.Class.getUnknownClass());
					}
				}
			}
			
			List<Location> locations = calledMethods.get(calledJdtMethod);
			// configureCall is called once for each distinct callee, and every call-site location
			// is added to the returned Call. A method calling foo() three times therefore adds
			// three instances for foo.
			Call call = DefaultModelRepository.getModelRepository().configureCall(calledMethod, functionBody);
			for (Location callLocation : locations) {
				call.addInstance(callLocation);
			}
		}
		
		Map<Method, List<Location>> unknownCalledMethods = invocationVisitor.getCollectionOfCalledUnknownMethods();
		for (Method unknownMethod : unknownCalledMethods.keySet()) {
			List<Location> locations = unknownCalledMethods.get(unknownMethod);
			Call call = DefaultModelRepository.getModelRepository().configureCall(unknownMethod, functionBody);
			for (Location callLocation : locations) {
				call.addInstance(callLocation);
			}
		}
	}
	
	/**
	 * Field accesses come from FieldAccessVisitor, and accesses to locals and parameters from
	 * VariableAccessVisitor. Every location is recorded as a write (2) when it appears in the
	 * visitor's written list, otherwise as a read (1).
	 */
	private void addAccesses(IMethod jdtMethod, Method method, FunctionBody functionBody, MethodDeclaration methodDecl) {
		
		// accesses to fields
		FieldAccessVisitor fieldVisitor = new FieldAccessVisitor(this.localToMethod, jdtMethod.getCompilationUnit());
		fieldVisitor.process(methodDecl, method);
		
		Map<IField, List<Location>> accessedFields = fieldVisitor.getAccessedVariables();
		for (IField field : accessedFields.keySet()) {
			Attribute attribute = DefaultModelRepository.getModelRepository().findAttribute(field.getHandleIdentifier());
			// A field seen for the first time follows the same rules as a new callee in addCalls:
			// it is registered by handle, and it is attached to its declaring type only when it is
			// binary or read-only.
			if (attribute == null) {
				attribute = DefaultModelRepository.getModelRepository().addAttribute(field.getHandleIdentifier(), new Attribute(field.getElementName()));
				
				// library fields are attached to their declaring type
				if (field.isBinary() || field.isReadOnly()) {
					attribute.setStatute(2);
					IType declaringType = field.getDeclaringType();
					if (declaringType != null) {
						Object scope = DefaultModelRepository.getModelRepository().findType(declaringType.getHandleIdentifier());
						if (scope == null) {
							scope = TypeExtractor.createType(declaringType);
						}
						if (scope instanceof DataAbstraction) {
							DataAbstraction scopeAbstraction = (DataAbstraction) scope;
							attribute.setScope(scopeAbstraction);
							scopeAbstraction.addAttribute(attribute);
						}
					} else {
						attribute.setScope(com.allenex.memoria.core.Class.getUnknownClass());
					}
				}
			}
			
			List<Location> locations = accessedFields.get(field);
			Access access = DefaultModelRepository.getModelRepository().configureAccess(attribute, functionBody);
			for (Location accessLocation : locations) {
				// 2 marks a write, 1 a read
				if (fieldVisitor.getWrittenVariables().get(field) != null && fieldVisitor.getWrittenVariables().get(field).contains(accessLocation)) {
					access.addInstance(accessLocation, 2);
					continue;
				}
				access.addInstance(accessLocation, 1);
			}
		}
		
		// accesses to local variables and parameters
		VariableAccessVisitor variableVisitor = new VariableAccessVisitor();
		variableVisitor.process(methodDecl, method);
		
		Map<Variable, List<Location>> accessedVariables = variableVisitor.getAccessedVariables();
		for (Variable variable : accessedVariables.keySet()) {
			// Unlike fields, a new Access is built for each local or parameter and linked to both
			// the body and the variable. Nothing in the repository is consulted.
			Access access = new Access(variable, functionBody);
			functionBody.addAccess(access);
			variable.addAccess(access);
			access.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));
			for (Location accessLocation : accessedVariables.get(variable)) {
				if (variableVisitor.getWrittenVariables().get(variable) != null && variableVisitor.getWrittenVariables().get(variable).contains(accessLocation)) {
					access.addInstance(accessLocation, 2);
					continue;
				}
				access.addInstance(accessLocation, 1);
			}
		}
	}
	
	/**
	 * Collects the model types of caught and thrown exceptions. Both visit methods return true, so
	 * nested throw and catch statements are reached as well.
	 */
	private class ExceptionVisitor extends ASTVisitor {
		
		private List<Type> thrownExceptionTypes = new ArrayList<Type>();
		
		private List<Type> catchedExceptionTypes = new ArrayList<Type>();
		
		public ExceptionVisitor() {			
		}
		
		public boolean visit(CatchClause catchClause) {
			
			SingleVariableDeclaration declaration = catchClause.getException();
			ITypeBinding exceptionTypeBinding = declaration.getType().resolveBinding();
			
			Type exceptionType = TypeExtractor.getTypeFromBinding(exceptionTypeBinding);
			
			this.catchedExceptionTypes.add(exceptionType);
			
			return true;
		}
		
		public boolean visit(ThrowStatement throwStatement) {
			
			Type exceptionType;
			
			//we cannot do anything more intelligent than trying to parse the expression
			Expression throwExpression = throwStatement.getExpression();
			// Only three expression shapes are examined. A method call records its result type,
			// and a constructor call records the type it creates. Every other expression records
			// "_unknown_".
			switch (throwExpression.getNodeType()) {			
			case ASTNode.METHOD_INVOCATION:
				MethodInvocation methodInvocation = (MethodInvocation) throwExpression;
				ITypeBinding binding = methodInvocation.resolveTypeBinding();
				exceptionType = TypeExtractor.getTypeFromBinding(binding);
				this.thrownExceptionTypes.add(exceptionType);
				break;
			
			case ASTNode.CLASS_INSTANCE_CREATION:
				ClassInstanceCreation classInstance = (ClassInstanceCreation) throwExpression;
				org.eclipse.jdt.core.dom.Type type = classInstance.getType();
				exceptionType = TypeExtractor.getTypeFromBinding(type.resolveBinding());
				this.thrownExceptionTypes.add(exceptionType);
				break;
				
			case ASTNode.SIMPLE_NAME:
				// In throw e the name resolves to a variable binding, not a type binding, so the
				// else branch records "_unknown_".
				IBinding bindingOfException = ((SimpleName) throwExpression).resolveBinding();
				if(bindingOfException instanceof ITypeBinding) {
					exceptionType = TypeExtractor.getTypeFromBinding((ITypeBinding) bindingOfException);
					this.thrownExceptionTypes.add(exceptionType);
				} else {
					exceptionType = DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
					this.thrownExceptionTypes.add(exceptionType);
				}
				break;
			default:
				exceptionType = DefaultModelRepository.getModelRepository().addType("_unknown_", com.allenex.memoria.core.Class.getUnknownClass());
				this.thrownExceptionTypes.add(exceptionType);				
			}
			
			return true;
		}
		
		/**
		 * @return the thrown exception types
		 */
		public List<Type> getThrownExceptions() {
			return this.thrownExceptionTypes;
		}
		
		public List<Type> getCatchedExceptions() {
			return this.catchedExceptionTypes;
		}
		
		public void process(MethodDeclaration methodDecl) {
			methodDecl.accept(this);			
		}
	}
	
	/**
	 * Collects the local variables declared in one method body. It skips local and anonymous class
	 * bodies, and registers each resolved variable in the outer localToMethod.
	 */
	private class LocalVariableVisitor extends ASTVisitor {
	
		private List<LocalVariable> variables = new ArrayList<LocalVariable>();
		
		private File file;
		
		private IMethod aMethod;
		
		public LocalVariableVisitor(IMethod aMethod, File file) {
			super();
			
			this.aMethod = aMethod;
			this.file = file;
		}
		
		/**
		 * Method parameters are also SingleVariableDeclarations; they are created separately in
		 * addLocalVariablesAndParameters. Catch clause parameters are recorded here, marked as
		 * exception parameters, and so are the variables of enhanced for loops and lambdas.
		 */
		public boolean visit(SingleVariableDeclaration variableDecl) {
			if((variableDecl.getParent() != null) && (variableDecl.getParent() instanceof CatchClause)) {
				this.addVariable(variableDecl).setExParam();
			} else if (variableDecl.getParent() instanceof EnhancedForStatement || variableDecl.getParent() instanceof LambdaExpression) {
				this.addVariable(variableDecl);
			}
			// Returning false keeps the visitor out of the declaration's children.
			return false;
		}
		
		public boolean visit(VariableDeclarationFragment variableDecl) {
			
			// Each fragment of int a = 1, b; becomes its own variable. Returning false skips the
			// initializer, so declarations inside it, such as lambda parameters, are not
			// collected.
			this.addVariable(variableDecl);
			
			return false;
		}		
		
		/**
		 * The fields and locals of anonymous and local classes are theirs, not this method's.
		 */
		public boolean visit(AnonymousClassDeclaration node) {
			return false;
		}
		
		public boolean visit(TypeDeclaration node) {
			return false;
		}
		
		/**
		 * The location spans the whole declaration node, while the name range covers only the
		 * identifier. The handle id is the enclosing method's.
		 */
		private LocalVariable addVariable(VariableDeclaration variableDecl) {
			
			SimpleName name = variableDecl.getName();
			
			
			LocalVariable localVar = new LocalVariable(name.toString());
			localVar.setEntityType(EntityTypeManager.getEntityTypeForName("local variable"));
			Location loc = new Location(this.file);
			loc.setStartChar(variableDecl.getStartPosition());
			loc.setEndChar(variableDecl.getStartPosition() + variableDecl.getLength());
			localVar.setLocation(loc);			
			localVar.setNameRange(new NameRange(name.getStartPosition(), name.getStartPosition() + name.getLength()));
			localVar.setHandleID(this.aMethod.getHandleIdentifier());
			
			this.variables.add(localVar);
			
			IBinding binding = name.resolveBinding();

			// Only a variable binding gives the type and the localToMethod entry. Without one, the
			// variable is still listed but has no type and cannot be matched to accesses.
			if (binding != null && binding.getKind() == IBinding.VARIABLE) {
				IVariableBinding variableBinding = (IVariableBinding) binding;
				localVar.setType(TypeExtractor.getTypeFromBinding(variableBinding.getType()));
				localToMethod.put(variableBinding.getVariableId(), localVar);
			}
			
			return localVar;
		}
		
		
		/**
		 * @return the variables
		 */
		public List<LocalVariable> getLocalVariables() {
			return this.variables;
		}
		
		public void process(MethodDeclaration methodDecl) {
			methodDecl.accept(this);
		}		
	}
	
	/**
	 * Collects the read and write accesses to the local variables and
	 * parameters of a method.
	 */
	class VariableAccessVisitor extends ASTVisitor {
		
		/**
		 * Each variable maps to the name locations where it is used, in visit order.
		 */
		private Map<Variable, List<Location>> accessedVariables = new HashMap<Variable, List<Location>>();

		/**
		 * A subset of accessedVariables, holding the same Location objects, for names that are the
		 * left-hand side of an assignment.
		 */
		private HashMap<Variable, List<Location>> writtenVariables = new HashMap<Variable, List<Location>>();
		
		private IEntityWithLocation enclosingElement;

		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SimpleName)
		 */
		public boolean visit(SimpleName name) {
			
			// An unresolved name is neither recorded nor looked up in localToMethod.
			if(name.resolveBinding() == null) {
				//we are not able to resolve this name, so it is skipped
				return false;
			}
			
			// A declaring name, such as the x in int x = 0, is not counted as an access.
			if (name.isDeclaration()) {
				return true;
			}
			
			// only look if it is a variable
			if (name.resolveBinding() instanceof IVariableBinding) {
				
				IVariableBinding resolved = (IVariableBinding) name.resolveBinding();

				// fields are not handled here
				if (resolved.isField() || resolved.isEnumConstant()) {
					return true;
				}
				
				// look up the local variable or parameter registered for this id
				int id = resolved.getVariableDeclaration().getVariableId();
				
				Variable variable = localToMethod.get(id);

				// Names whose variable was never registered, for example locals of a lambda inside
				// an initializer, are not recorded.
				if (variable != null) {
					List<Location> locations = accessedVariables.get(variable);

					if (locations == null) {
						locations = new ArrayList<Location>();
					}

					locations.add(createLocation(name.getStartPosition(), name.getStartPosition() + name.getLength()));
					accessedVariables.put(variable, locations);
					
					// Only a name that is the direct left-hand side of an Assignment, such as = or
					// +=, is a write; its location, just added, is kept as written.
					if (name.getParent() instanceof Assignment && ((Assignment) name.getParent()).getLeftHandSide().equals(name)) {
						writtenVariables.computeIfAbsent(variable, written -> new ArrayList<Location>()).add(locations.get(locations.size() - 1));
					}
				}
			}

			return true;
		}
		
		/**
		 * @return the accessedVariables
		 */
		public Map<Variable, List<Location>> getAccessedVariables() {
			return this.accessedVariables;
		}
		
		/**
		 * @return the written variables
		 */
		public Map<Variable, List<Location>> getWrittenVariables() {
			return this.writtenVariables;
		}

		/**
		 * Has to be called instead of accept alone, because createLocation reads the file from
		 * enclosingElement's location.
		 */
		public void process(ASTNode node, IEntityWithLocation enclosingElement) {
			this.enclosingElement = enclosingElement;
			node.accept(this);
		}

		/**
		 * Builds a location in the enclosing element's file that covers just the name: start to
		 * start plus length.
		 */
		private Location createLocation(int nameStart, int nameEnd) {
			Location location = new Location(this.enclosingElement.getLocation().getFile());
			location.setStartChar(nameStart);
			location.setEndChar(nameEnd);
			return location;
		}

	}
	
}
