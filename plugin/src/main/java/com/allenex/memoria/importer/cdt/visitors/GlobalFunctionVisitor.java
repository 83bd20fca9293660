/*
 * Walks the CDT model elements of one C/C++ file and turns each active global function into a
 * GlobalFunction in the shared model repository. A single shared visitor is bound to the current
 * File and AST translation unit by instance(). visit() then sends definitions to
 * handleFunctionDefinition and declarations to handleFunctionDeclaration. Definitions get
 * modifiers, return type, namespace, icon, location, comments and body metrics from an
 * OperationASTVisitor pass over the matching AST node. A declaration is modelled only when no
 * definition is found through the AST bindings or the CDT index; it is then first attached to the
 * unknown file's module.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import java.util.List;
import java.util.logging.Level;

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
import org.eclipse.cdt.core.dom.ast.IBinding;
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

public class GlobalFunctionVisitor implements ICElementVisitor
{
	/**
	 * Shared visitor whose two fields are overwritten on every instance() call, so it holds the
	 * state of one file at a time; visiting two files at once through it would mix their state.
	 */
	private static GlobalFunctionVisitor instance;

	/**
	 * Model file whose module receives every function whose AST node is found, and whose offsets
	 * become the function's Location.
	 */
	private File theFile;
	/**
	 * AST searched by source offset to find declaration and definition nodes; clearAST sets it to
	 * null, and the methods that dereference it need instance() to set it again first.
	 */
	private IASTTranslationUnit astTranslationUnit;

	private GlobalFunctionVisitor()
	{
	}

	/**
	 * Creates the shared visitor if needed and drops only the AST reference; theFile keeps its
	 * last value.
	 */
	public static void clearAST()
	{
		if (instance == null)
		{
			instance = new GlobalFunctionVisitor();
		}
		instance.astTranslationUnit = null;
	}

	/**
	 * Every path returns false, so the traversal never descends into an element's children through
	 * this visitor; inactive elements are ignored.
	 */
	public boolean visit(ICElement element)
	{
		if (element.getElementType() == ICElement.C_FUNCTION_DECLARATION)
		{
			IFunctionDeclaration functionDeclaration = (IFunctionDeclaration) element;
			if (functionDeclaration.isActive())
			{
				handleFunctionDeclaration(functionDeclaration);
			}
		}
		else if (element.getElementType() == ICElement.C_FUNCTION)
		{
			// Definitions with a qualified name such as "A::f" are skipped, so only unqualified
			// definitions become global functions here.
			if ((element.getElementName().contains("::"))) { return false; }
			IFunction functionDefinition = (IFunction) element;
			if (functionDefinition.isActive())
			{
				handleFunctionDefinition(functionDefinition);
			}
		}
		return false;
	}

	/**
	 * Finds the smallest AST node enclosing the declaration's source range; if it is a function
	 * definition or simple declaration, its first decl-specifier child is turned into a Type by
	 * TypeExtractor. A missing file location, another node kind, no decl-specifier or a
	 * CModelException all lead to the fallback at the end.
	 */
	private Type computeReturnType(IFunctionDeclaration functionDeclaration) throws CoreException
	{

		IASTFileLocation fileLocation = astTranslationUnit.getFileLocation();
		if (fileLocation != null)
		{
			IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(fileLocation.getFileName());
			try
			{
				IASTNode declarationNode = nodeSelector.findEnclosingNode(
						functionDeclaration.getSourceRange().getStartPos(), functionDeclaration.getSourceRange()
								.getLength());
				if (declarationNode != null
						&& (declarationNode instanceof IASTFunctionDefinition || declarationNode instanceof IASTSimpleDeclaration))
				{
					IASTDeclaration declaration = (IASTDeclaration) declarationNode;
					for (IASTNode iastNode : declaration.getChildren())
					{
						if (iastNode instanceof IASTDeclSpecifier)
						{
							return TypeExtractor.extractType(functionDeclaration.getCProject(),
									(IASTDeclSpecifier) iastNode);
						}
					}

				}
			}
			catch (CModelException e)
			{
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			}
		}
		else
		{
			ParseLogger.getParseLogger().log(
					Level.WARNING,
					new StringBuilder("File location not found for ast ").append(
							astTranslationUnit.getContainingFilename()).toString());
		}
		// Fallback return type: a type registered for the unknown class, so the function never
		// ends up with a null return type from this method.
		return DefaultModelRepository.getModelRepository().addType(null,
				com.allenex.memoria.core.Class.getUnknownClass());
	}

	/**
	 * Looks up the repository by handle identifier before creating anything. A function already
	 * registered under that key is updated in place rather than added twice, for example one
	 * modelled earlier from a declaration without a definition.
	 */
	private void handleFunctionDefinition(IFunction functionDefinition)
	{

		String handleIdentifier = TypeExtractor.getHandleIdentifier(functionDefinition);
		GlobalFunction theFunction = null;
		ModelRepository modelRepository = DefaultModelRepository.getModelRepository();
		if (modelRepository.findGlobalFunction(handleIdentifier) != null)
		{
			theFunction = modelRepository.findGlobalFunction(handleIdentifier);

		}
		else
		{
			theFunction = new GlobalFunction(functionDefinition.getElementName());
			modelRepository.addGlobalFunction(handleIdentifier, theFunction);

		}

		try
		{
			setFunctionModifiers(functionDefinition, theFunction);
		}
		catch (CoreException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

		// A function nested in a namespace registers that namespace through NamespaceVisitor under
		// the namespace's own handle identifier and links function and namespace in both
		// directions.
		final ICElement ancestor = functionDefinition.getAncestor(ICElement.C_NAMESPACE);
		INamespace namespaceElement = (INamespace) ancestor;
		if (ancestor != null)
		{
			Namespace namespace = NamespaceVisitor.instance(theFile, astTranslationUnit).addNamespace(namespaceElement);
			DefaultModelRepository.getModelRepository().addNamespace(TypeExtractor.getHandleIdentifier(ancestor),
					namespace);
			namespace.addGlobalFunction(theFunction);
			theFunction.setNamespace(namespace);

		}


		int putIcon = IconRepository.getInstance().repository.putIcon(functionDefinition);
		theFunction.setIconID(putIcon);
		// Runs last, so that location, body and metrics are filled in after the modifiers and
		// namespace are set.
		addCallsAccesses(functionDefinition, theFunction);

	}

	/**
	 * Creates a new FunctionBody that replaces any earlier one, then fills it from the AST. If no
	 * matching definition node is found, the function is moved to the unknown file's module with
	 * an unknown-file location and statute 2, which overwrites the 1 set by setFunctionModifiers.
	 */
	private void addCallsAccesses(IFunction functionDefinition, GlobalFunction theFunction)
	{
		ICProject cProject = functionDefinition.getCProject();
		IIndex index = null;
		boolean locked = false;

		try
		{
			// Dependencies and dependent projects are included so that names used in the body can
			// resolve across project boundaries.
			index = CCorePlugin.getIndexManager().getIndex(cProject, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			// The read lock is released in the finally block whenever it was taken.
			index.acquireReadLock();
			// Set only after the lock is held, so the finally block never releases a lock that was
			// not acquired.
			locked = true;
			FunctionBody theFunctionBody = new FunctionBody(theFunction);
			theFunction.setFunctionBody(theFunctionBody);
			theFunctionBody.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));

			boolean foundAccesses = collectVariablesAndFindAccesses(index, functionDefinition, theFunctionBody,
					theFunction);

			if (!foundAccesses)
			{
				File.getUnknownFile().getModule().addFunction(theFunction);
				theFunction.setScope(File.getUnknownFile().getModule());
				Location location = new Location(File.getUnknownFile());
				theFunction.setLocation(location);
				theFunction.setStatute(2);

			}

		}
		catch (InterruptedException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		catch (CoreException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		catch (Exception e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		finally
		{
			if (locked)
			{
				index.releaseReadLock();
			}

		}

	}

	/**
	 * Returns true only when the enclosing node is a function definition or simple declaration. In
	 * that case it adds the function to theFile's module, sets its location and comments, and
	 * walks the node with OperationASTVisitor. Metrics are copied only when functionBody is
	 * non-null; the declaration path passes null, so there only placement and comments are
	 * recorded.
	 */
	private boolean collectVariablesAndFindAccesses(IIndex index, IFunctionDeclaration functionElement,
			FunctionBody functionBody, GlobalFunction function)
	{

		// Selects nodes by the containing filename, whereas computeReturnType uses the AST's file
		// location name.
		IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
		try
		{
			int startPos = functionElement.getSourceRange().getStartPos();
			int length = functionElement.getSourceRange().getLength();
			IASTNode definitionNode = nodeSelector.findEnclosingNode(startPos, length);
			if (definitionNode != null
					&& (definitionNode instanceof IASTFunctionDefinition || definitionNode instanceof IASTSimpleDeclaration))
			{

				// Adding to theFile's module here comes after noDefinitionFoundForDeclaration has
				// added the same function to the unknown module, so such a function can belong to
				// both modules.
				theFile.getModule().addFunction(function);
				setLocation(function, functionElement.getSourceRange());
				if (functionBody != null)
				{
					functionBody.setLocation(function.getLocation());
				}
				List<Location> comments = CommentVisitor.extractComments(definitionNode.getTranslationUnit(),
						definitionNode, theFile);
				function.setComments(comments);
				OperationASTVisitor visitor = OperationASTVisitor
						.instance(functionElement, function, functionBody, index, theFile);
				// The visitor collects its counts during accept, so the getters below are read
				// only after the walk.
				definitionNode.accept(visitor);
				if (functionBody != null)
				{
					functionBody.setCyclomaticNumber(visitor.getCyclo());
					functionBody.setMaxNestingLevel(visitor.getMaxNesting());
					functionBody.setNumberOfDecisions(visitor.getNoDecisions());
					functionBody.setNumberOfExceptions(visitor.getNoExceptions());
					functionBody.setNumberOfExits(visitor.getNoExits());
					functionBody.setNumberOfLoops(visitor.getNoLoops());
					functionBody.setNumberOfStatements(visitor.getNoStatements());

				}

				return true;
			}
			return false;

		}
		catch (CModelException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);

		}

		return false;

	}

	/**
	 * Looks for any definition of the declared function under the index read lock, first through
	 * bindings of the enclosing AST node and then through the index entry for the model element.
	 * Only if both searches find nothing is the declaration modelled, through
	 * noDefinitionFoundForDeclaration.
	 */
	private void handleFunctionDeclaration(IFunctionDeclaration function)
	{
		IIndex index = null;
		boolean locked = false;
		try
		{

			ICProject cProject = function.getCProject();
			index = CCorePlugin.getIndexManager().getIndex(cProject, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			index.acquireReadLock();
			locked = true;
			boolean notFound = true;

			IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit
					.getContainingFilename());
			IASTNode enclosingNode = nodeSelector.findEnclosingNode(function.getSourceRange().getStartPos(),
					function.getSourceRange().getLength());
			// When no ordinary node encloses the range, an implicit name in that range is tried
			// instead.
			if (enclosingNode == null)
			{
				enclosingNode = nodeSelector.findEnclosingImplicitName(function.getSourceRange().getStartPos(),
						function.getSourceRange().getLength());
			}
			if (enclosingNode != null)
			{
				if (enclosingNode instanceof IASTSimpleDeclaration)
				{
					IASTSimpleDeclaration simpleDecl = (IASTSimpleDeclaration) enclosingNode;
					IASTDeclarator[] declarators = simpleDecl.getDeclarators();
					// A single declarator with a definition is enough. For "int f(), g();" with
					// only g defined, the declaration counts as found and f is not modelled here.
					for (IASTDeclarator iastDeclarator : declarators)
					{
						IBinding functionBinding = iastDeclarator.getName().resolveBinding();
						IIndexName[] foundDefinitions = index.findNames(functionBinding, IIndex.FIND_DEFINITIONS
								| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
						if (foundDefinitions.length > 0)
							notFound = false;
					}
				}
				if (enclosingNode instanceof IASTDeclarator)
				{
					IASTDeclarator declarator = (IASTDeclarator) enclosingNode;
					IBinding functionBinding = declarator.getName().resolveBinding();
					IIndexName[] foundDefinitions = index.findNames(functionBinding, IIndex.FIND_DEFINITIONS
							| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (foundDefinitions.length > 0)
						notFound = false;
				}
				// Each of the three node kinds is tested separately, because the selector may
				// return a whole declaration, a declarator or just a name.
				if (enclosingNode instanceof IASTName)
				{
					IASTName name = (IASTName) enclosingNode;
					IBinding functionBinding = name.resolveBinding();
					IIndexName[] foundDefinitions = index.findNames(functionBinding, IIndex.FIND_DEFINITIONS
							| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (foundDefinitions.length > 0)
						notFound = false;
				}

			}
			// Index-only fallback for declarations whose AST node gave no definition, for example
			// when the selector returned no node at all.
			if (notFound)
			{
				IIndexName functionName = CDTIndexUI.elementToName(index, function);
				if (functionName != null)
				{
					IIndexBinding functionBinding = index.findBinding(functionName);
					IIndexName[] foundDefinitions = index.findNames(functionBinding, IIndex.FIND_DEFINITIONS
							| IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (foundDefinitions.length > 0)
						notFound = false;
				}
			}
			if (notFound)
			{
				noDefinitionFoundForDeclaration(function, index);
			}

		}
		catch (CoreException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		catch (InterruptedException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		catch (Exception e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		finally
		{
			if (locked)
				index.releaseReadLock();
		}

	}

	/**
	 * Logs a warning, then reuses or creates the repository entry keyed by handle identifier. It
	 * places the function in the unknown module with an unknown location before
	 * collectVariablesAndFindAccesses, which may move it into theFile if the AST node is found.
	 * Statute 2 is set last, after setFunctionModifiers has set 1.
	 */
	private void noDefinitionFoundForDeclaration(IFunctionDeclaration function, IIndex index)
	{
		ParseLogger.getParseLogger().log(Level.WARNING,
				new StringBuilder("No definition found for function declaration").append(function.getElementName())
						.toString());

		String handleIdentifier = TypeExtractor.getHandleIdentifier(function);
		GlobalFunction theFunction = null;
		ModelRepository modelRepository = DefaultModelRepository.getModelRepository();
		if (modelRepository.findGlobalFunction(handleIdentifier) != null)
		{
			theFunction = modelRepository.findGlobalFunction(handleIdentifier);

		}
		else
		{
			theFunction = new GlobalFunction(function.getElementName());
			modelRepository.addGlobalFunction(handleIdentifier, theFunction);

		}

		theFunction.setScope(File.getUnknownFile().getModule());
		theFunction.setLocation(Location.getUnknownLocation());
		File.getUnknownFile().getModule().addFunction(theFunction);
		try
		{
			setFunctionModifiers(function, theFunction);
			collectVariablesAndFindAccesses(index, function, null, theFunction);

		}
		catch (CoreException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		theFunction.setStatute(2);

	}

	/**
	 * End offsets are exclusive. With a range starting at 120 of length 45, the location spans
	 * characters 120 to 165; an identifier at 124 of length 3 gives a name range of 124 to 127.
	 */
	private void setLocation(GlobalFunction theFunction, ISourceRange iSourceRange)
	{
		theFunction.setScope(theFile.getModule());
		Location location = new Location(theFile);
		location.setStartChar(iSourceRange.getStartPos());
		location.setEndChar(iSourceRange.getStartPos() + iSourceRange.getLength());
		theFunction.setLocation(location);
		theFunction
				.setNameRange(new NameRange(iSourceRange.getIdStartPos(), iSourceRange.getIdStartPos()
						+ iSourceRange.getIdLength()));
	}

	/**
	 * Statute 1 is set before the return type is computed, so a failure in computeReturnType still
	 * leaves the function marked with 1 and the static flag already applied.
	 */
	private void setFunctionModifiers(IFunctionDeclaration function, GlobalFunction theFunction)
			throws CModelException
	{

		if (function.isStatic())
		{
			theFunction.setStatic();

		}
		theFunction.setStatute(1);
		try
		{
			Type returnType = computeReturnType(function);
			theFunction.setReturnType(returnType);
		}
		catch (CoreException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

	}

	/**
	 * Creates the shared visitor lazily and rebinds it to the given file and AST on every call, so
	 * it must be called before visiting each new file.
	 */
	public static ICElementVisitor instance(File theFile, IASTTranslationUnit astTranslationUnit)
	{
		if (instance == null)
		{
			instance = new GlobalFunctionVisitor();
		}
		initialize(theFile, astTranslationUnit);

		return instance;
	}

	private static void initialize(File theFile, IASTTranslationUnit astTranslationUnit)
	{
		instance.astTranslationUnit = astTranslationUnit;
		instance.theFile = theFile;

	}

}
