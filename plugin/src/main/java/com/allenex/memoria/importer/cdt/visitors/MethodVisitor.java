/*
 * Turns CDT model elements for C++ methods into model Method objects, and links each out-of-line
 * definition to its declaration so that both land on one repository entry. Callers get the one
 * shared visitor through instance, which sets the owning type and the parsed AST. Then visit sends
 * method declarations to handleMethodDeclaration and method definitions to handleMethodDefinition.
 * Both paths hold the index read lock while they look up names and record flags, location, return
 * type and owner, and both walk the body through collectVariablesAndFindAccesses. The owner in
 * theType is shared state: setMethodOwner may replace it during a call, and the new value stays
 * until the next instance call.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.FunctionBody;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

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
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPUsingDeclaration;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFileLocation;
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
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class MethodVisitor implements ICElementVisitor 
{
    /**
     * The one visitor shared by all callers, created lazily by instance or clearAST.
     */
    private static MethodVisitor instance = null;
    /**
     * Type that receives the visited methods; instance sets it, and setMethodOwner overwrites it
     * when a definition is matched to its declaration's class.
     */
    private DataAbstraction theType;
    /**
     * AST of the file being visited. Node selection, name collection and return-type lookup all
     * read it, so it must be set before visit runs.
     */
    private IASTTranslationUnit astTranslationUnit;
    /**
     * Role of a name as classified by getNameKind; findNames uses it to search for names of the
     * opposite role.
     */
    private enum NameKind {
        REFERENCE,
        DECLARATION,
        USING_DECL,
        DEFINITION
    }
    /**
     * Private so that the shared instance is only created through the static helpers.
     */
    private MethodVisitor()
    {
    	
    }
    
    /**
     * Drops the AST held by the shared visitor, creating the visitor first if none exists; theType
     * is left as it is.
     */
    public static void clearAST()
    {
    	if (instance==null) instance = new MethodVisitor();
    	instance.astTranslationUnit=null;
    }
    
	/**
	 * Returns false in every case, which tells the CDT element walk not to descend into children;
	 * elements that are neither method declarations nor methods are ignored.
	 */
	public boolean visit(ICElement element) throws CoreException 
	{
		if (element.getElementType() == ICElement.C_METHOD_DECLARATION)
        {
            IMethodDeclaration methodDeclaration = (IMethodDeclaration)element;
            handleMethodDeclaration(methodDeclaration);
        } else if (element.getElementType() == ICElement.C_METHOD)
        {
        	IMethod methodDefinition = (IMethod)element;
        	handleMethodDefinition(methodDefinition);
        }
		return false;
	}

		
    /**
     * Looks up definitions of the binding, trying the current AST first. Definitions there that
     * resolve to a using declaration are removed, and the index is searched across language
     * boundaries only when none remain.
     */
    private IName[] findDefinitions( IIndex index, IASTTranslationUnit ast, NameKind kind, IBinding binding ) 
            throws CoreException 
    {
        IName[] declNames= null;
        // First we look in our own AST
        final List<IASTName> astDefinitions = new ArrayList<IASTName>();
        astDefinitions.addAll(Arrays.asList(ast.getDefinitionsInAST(binding)));
        Iterator<IASTName> i = astDefinitions.iterator();
        while(i.hasNext())
        {
        	IASTName name = i.next();
        	// A using declaration counts as a definition in the AST but only names something
        	// declared elsewhere, so it is not kept as a candidate.
        	if (name.resolveBinding() instanceof ICPPUsingDeclaration)
        	{
        		i.remove();
        	}
        }
        
        // An AST result is returned as soon as it is non-empty, so the index is consulted only
        // when the AST gives nothing.
        if (!astDefinitions.isEmpty()) return astDefinitions.toArray(new IASTName[astDefinitions.size()]);
        // definitions, searching across language boundaries
        declNames= index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
        return declNames;
    }
    
    /**
     * Looks up declarations that are not also definitions, first in the AST; a name with one
     * prototype and one definition keeps only the prototype. If the AST leaves none, the index is
     * searched, and definitions are not filtered out of that result.
     */
    private IName[] findDeclarations( IIndex index, IASTTranslationUnit ast, IBinding binding ) 
            throws CoreException 
    {
        IName[] declNames= null;
        // First we look in our own AST
        declNames= ast.getDeclarationsInAST( binding );
        for( int i= 0; i < declNames.length; i++ ) {
            IName name= declNames[i];
            if (name.isDefinition()) { declNames[i]=null; }
        }
        // Compacts the array after the definitions were blanked out above.
        declNames= ArrayUtil.removeNulls( IName.class, declNames );
        if( declNames.length == 0 ) {
            // declarations, searching across language boundaries
            declNames= index.findNames( binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES );
        }
        return declNames;
    }
    
    /**
     * Searches for names of the role opposite to kind: a DEFINITION asks for declarations first,
     * and any other kind asks for definitions first. If that lookup gives an empty array, the
     * other lookup is tried, so the result is empty only when both are.
     */
    private IName[] findNames( IIndex index, IASTTranslationUnit ast, NameKind kind, IBinding binding ) 
            throws CoreException 
    {
        IName[] declNames= null;
        if (kind==NameKind.DEFINITION)
        {
        	declNames=findDeclarations(index, ast, binding);
        } else
        {
        	declNames= findDefinitions(index, ast, kind, binding);
        }
        // The else belongs to the inner test, so both fallbacks run only when the first lookup
        // came back empty.
        if (declNames.length==0) if (kind==NameKind.DEFINITION)
        {
        	declNames= findDefinitions(index, ast, kind, binding);
        } else
        {
        	declNames= findDeclarations(index, ast, binding);
        }
        return declNames;
    }

    /**
     * AST names resolve directly. Index fragment names ask the index and give null if it throws,
     * and any other kind of name gives null.
     */
    private static IBinding getBinding( IName name ) {
        if( name instanceof IASTName ) {
            return ((IASTName) name).resolveBinding();
        } else if( name instanceof IIndexFragmentName ) {
            try {
                return ((IIndexFragmentName) name).getBinding();
            } catch( CoreException e ) {
                return null;
            }
        } 
        return null;
    }
    
    /**
     * A definition that binds to a using declaration is reported as USING_DECL so it is not taken
     * for a real definition; names that neither define nor declare are references.
     */
    private static NameKind getNameKind( IName name ) {
        if( name.isDefinition() ) {
            if( getBinding( name ) instanceof ICPPUsingDeclaration ) {
                return NameKind.USING_DECL;
            }
            return NameKind.DEFINITION;
        } else if( name.isDeclaration() ) {
            return NameKind.DECLARATION;
        } else {
            return NameKind.REFERENCE;
        }
    }
    
    /**
     * Records a method definition. For a definition outside any class or struct body, it searches
     * for the matching declaration. When one is found, that declaration's handle becomes the
     * repository key, so the definition fills in the same Method object its declaration uses.
     */
    private void handleMethodDefinition(IMethod method) 
    {   
    	IIndex index = null;
    	boolean locked = false;
    	try
    	{
    		// Including dependencies and dependents lets declarations in headers of related
    		// projects be found.
    		index = CCorePlugin.getIndexManager().getIndex(method.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
    		index.acquireReadLock();
    		locked = true;
            
    		String declarationHandle = null;
    		ISourceRange sourceRange=method.getSourceRange();
    		// A definition whose parent is a class or a struct sits where it is declared.
    		// No separate declaration is looked up, and declarationHandle stays null.
    		if (method.getParent().getElementType()!=ICElement.C_STRUCT &&
    			method.getParent().getElementType()!=ICElement.C_CLASS)
    		{
    			
    			// The AST node covering the element's source range shows whether the element is a
    			// function definition whose declarator binding can be resolved.
    			IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
    			IASTNode declarationNode = nodeSelector.findEnclosingNode(sourceRange.getStartPos(), sourceRange.getLength());
    			if ((declarationNode != null) && (declarationNode instanceof IASTFunctionDefinition))
    			{
    				IASTFunctionDefinition functionDefinition = (IASTFunctionDefinition)declarationNode;
    				IASTName sourceName = functionDefinition.getDeclarator().getName();
    				
    				IBinding functionBinding = ((IASTFunctionDefinition)declarationNode).getDeclarator().getName().resolveBinding();
    				// Declarations are sought in the index only; an empty result sends control
    				// into the recovery branches below.
    				IName[] declarations = index.findNames(functionBinding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
    				
    				if (declarations.length==0)
    				{
    					ParseLogger.getParseLogger().log(Level.WARNING,"WARNING no declarations found for "+method.getElementName());
    					// The owner falls back to the unknown class; a later match through
    					// setMethodOwner can still replace it.
    					theType=com.allenex.memoria.core.Class.getUnknownClass();
    					// A problem binding means the name did not resolve to a single function;
    					// each of its candidates that is a C++ method is searched for declarations
    					// on its own.
    					if (functionBinding instanceof IProblemBinding)
    					{
    						IProblemBinding problemBinding = (IProblemBinding) functionBinding;
    						IBinding[] candidateBindings = problemBinding.getCandidateBindings();
    						ArrayList<IName> foundDeclArray = new ArrayList<IName>();
    						for (IBinding iBinding : candidateBindings)
    						{
    							if (iBinding instanceof ICPPMethod)
    							{
    								declarations = index.findNames(iBinding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
    								if (declarations.length!=0)
    								{
    									for (IName iIndexName : declarations)
    									{
    										foundDeclArray.add(iIndexName);
    									}
    								} else
    								{

    									// When a candidate has no index declarations, every
    									// binding with the same name is gathered: first the
    									// resolvable AST bindings, then the index bindings that
    									// are not index copies of those.
    									Set<IBinding> primaryBindings = new HashSet<IBinding>();
    									Set<IBinding> ignoreIndexBindings = new HashSet<IBinding>();
    									ASTNameCollector nameCollector = new ASTNameCollector(iBinding.getName());
    									astTranslationUnit.accept(nameCollector);
    									for( IASTName astName : nameCollector.getNames() ) {
    										try {
    											IBinding nameBinding = astName.resolveBinding();	
    											// add returns false for a binding already seen, so
    											// each AST binding is adapted into the index only
    											// once; problem bindings and nulls are skipped.
    											if (nameBinding != null && !(nameBinding instanceof IProblemBinding) && primaryBindings.add( nameBinding ))
    											{
    												ignoreIndexBindings.add( index.adaptBinding( nameBinding ));
    											}
    										} catch (RuntimeException e)
    										{
    											// A name that fails to resolve is logged and
    											// skipped, and collection goes on with the next
    											// name.
    											ParseLogger.getParseLogger().log(this.getClass().getName(),e);
    										}
    									}
    							        // Restricts the index search to bindings declared in the
    							        // AST's own linkage.
    							        IndexFilter filter = IndexFilter.getDeclaredBindingFilter(astTranslationUnit.getLinkage().getLinkageID(), false);
    									IIndexBinding[] idxBindings = index.findBindings(iBinding.getNameCharArray(),  false, filter, new NullProgressMonitor());
    									for (IIndexBinding idxBinding : idxBindings )
    									{
    										if( !ignoreIndexBindings.contains( idxBinding)) {
    											primaryBindings.add( idxBinding );
    										}
    									}
    									for( IBinding binding : primaryBindings ) 
    					                {
    					                       // For each binding, names of the role opposite to
    					                       // the source name are fetched, and any result with
    					                       // the same role as the source name is dropped. For a
    					                       // source DEFINITION, findNames returns declarations,
    					                       // and a definition that came in through its fallback
    					                       // is removed here.
    					                       IName[] resolvedNames = findNames( index, astTranslationUnit, getNameKind(sourceName), binding );
    					                       for( int j= 0; j < resolvedNames.length; j++ ) 
    					                       {
    					                            if( getNameKind(resolvedNames[j]) == getNameKind(sourceName) ) 
    					                            {
    					                                resolvedNames[j]= null;
    					                            }
    					                       }
    					                       resolvedNames= ArrayUtil.removeNulls( IName.class, resolvedNames );
    					                       for (IName iName : resolvedNames)
    					                       {
    					                    	   foundDeclArray.add(iName);
    					                       }
    					                }
    								}
    							}
    						}
    						// The names collected from all candidates are narrowed to one
    						// declaration by findDeclarationHandle, which also sets theType.
    						if (foundDeclArray.size()>0) declarationHandle = findDeclarationHandle(method, foundDeclArray.toArray(new IName[foundDeclArray.size()]));
    					} else if (functionBinding instanceof CPPMethod)
    					{
    						// A resolved method binding with no index declarations can still point
    						// to its primary declaration in the AST; the C model element at that
    						// file offset supplies the owner and the handle.
    						CPPMethod cppmethod = (CPPMethod)functionBinding;
    						IASTDeclaration primaryDeclaration = cppmethod.getPrimaryDeclaration();
    						if ((primaryDeclaration != null) && (primaryDeclaration.getFileLocation()!=null))
    						{
    							IPath fromOSString = Path.fromOSString(primaryDeclaration.getFileLocation().getFileName());
    							ITranslationUnit findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());

    							ICElement elementAtOffset = findTranslationUnitForLocation == null ? null
    									: findTranslationUnitForLocation.getElementAtOffset(primaryDeclaration.getFileLocation().getNodeOffset());
    							// Only method declarations, constructors and destructors are
    							// accepted; any other element at that offset leaves
    							// declarationHandle null.
    							if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
    									(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
    									(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
    							{
    								IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
    								setMethodOwner(elementAtOffset);
    								declarationHandle = TypeExtractor.getHandleIdentifier(mDeclaration);
    							}
    						}

    					}
    				} else
    				{
    					// Index declarations exist, so findDeclarationHandle picks among them; the
    					// array is non-empty here, as that method requires.
    					declarationHandle =findDeclarationHandle(method,  declarations); 
    				}
    			}
    			else 
    			{
    				
    				// When the enclosing node is not a function definition, the element is mapped
    				// straight to its index name; a null name leaves the definition unmatched.
    				IIndexName functionName=CDTIndexUI.elementToName(index, method);
    				if (functionName!=null)
    				{
    					IIndexBinding functionBinding=index.findBinding(functionName);
    					IIndexName[] foundDeclarations = index.findNames(functionBinding,  IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES); 
    			    	if (foundDeclarations.length==0)
    			    	{
    			    		ParseLogger.getParseLogger().log(Level.WARNING,"WARNING no declarations found for "+method.getElementName());
        					theType=com.allenex.memoria.core.Class.getUnknownClass();
    			    	} else
    			    	{
    			    		declarationHandle =findDeclarationHandle(method,  foundDeclarations);
    			    	}
    				}
    			}
    		}
    		
       		// The definition's own handle is used unless a declaration was matched, in which case
       		// both share one key and so one Method.
       		String handleIdentifier = TypeExtractor.getHandleIdentifier(method);
       		if (declarationHandle!=null) handleIdentifier = declarationHandle;
       		
            DefaultModelRepository modelRepository = DefaultModelRepository.getModelRepository();
            com.allenex.memoria.core.Method theMethod = modelRepository.findMethod(handleIdentifier);
            if (theMethod == null)
            {
            	String elementName = method.getElementName();
            	// Keeps only the text after the last colon: "Shape::area" gives "area". A name
            	// without a colon has lastIndexOf -1, so it starts at 0 and stays whole.
            	elementName=elementName.substring(elementName.lastIndexOf(":")+1,elementName.length());
                theMethod = new com.allenex.memoria.core.Method(elementName);
                modelRepository.addMethod(handleIdentifier, theMethod);
            }
            if (method.isOperator())  
            {
            	theMethod.setOperator();
            }
            theMethod.setStatute(1);
            if (method.isConstructor())  
            {
            	theMethod.setConstructor();
            }
            if (method.isDestructor())  	
            {
            	theMethod.setDestructor();
            }
            // Access, static flag and icon are taken from the definition only when no separate
            // declaration was matched; otherwise they are left to the declaration's own visit.
            // Private maps to 4, public to 1 and protected to 2, and any other visibility leaves
            // the access mode unchanged.
            if (declarationHandle==null)
            {
                if (method.getVisibility() == ASTAccessVisibility.PRIVATE) theMethod.setAccessMode(4);
                if (method.getVisibility() == ASTAccessVisibility.PUBLIC) theMethod.setAccessMode(1);
                if (method.getVisibility() == ASTAccessVisibility.PROTECTED) theMethod.setAccessMode(2);
                
                if (method.isStatic()) theMethod.setStatic();
                
                int putIcon = IconRepository.getInstance().repository.putIcon(method);
                theMethod.setIconID(putIcon);
            }
            // A null owner is replaced by the unknown class before its file is read and the method
            // is added to it.
            if (theType==null) theType=com.allenex.memoria.core.Class.getUnknownClass();
            // The owner's file is the default; when the element lies in a translation unit, the
            // repository file registered for that unit's handle is used instead.
            File file = theType.getLocation().getFile();
            ICElement ancestor = method.getAncestor(ICElement.C_UNIT);
            if (ancestor.getElementType()==ICElement.C_UNIT)
            {
            	file = DefaultModelRepository.getModelRepository().findFile(TypeExtractor.getHandleIdentifier(ancestor));
            	
            }
           	
            
            Location location=new Location(file);
            // Only definitions sitting directly in a file, outside any class body, are listed
            // among that file's method definitions.
            if (method.getParent().getElementType()==ICElement.C_UNIT)
            {
                file.addMethodDefinition(theMethod);
            }
            // Offsets span the whole definition, so start 120 with length 40 gives start 120 and
            // end 160. The name range is built the same way from the identifier's start and
            // length.
            location.setEndChar(sourceRange.getStartPos()+sourceRange.getLength());
            location.setStartChar(sourceRange.getStartPos());
            theMethod.setLocation(location);
            theMethod.setNameRange(new NameRange(sourceRange.getIdStartPos(),sourceRange.getIdStartPos()+sourceRange.getIdLength()));
            theMethod.setReturnType(computeReturnType(method));
            if (method.isVirtual()) theMethod.setVirtual();
            // A new FunctionBody is built on every visit of a definition and attached to the
            // Method.
            FunctionBody functionBody=new FunctionBody(theMethod);
            functionBody.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));
            theMethod.setFunctionBody(functionBody);
            // Clears parameters left from any earlier pass before the body is walked.
            theMethod.getParameterList().clear();
            // Must come after setLocation, because comment extraction reads the file from the
            // Method's location.
            collectVariablesAndFindAccesses(index, method, functionBody,theMethod);
            // theType here may be the class found by setMethodOwner rather than the type passed to
            // instance.
            theMethod.setScope(theType);
            
    		theType.addMethod(theMethod);
    	} catch (CModelException ex)
    	{
    		ParseLogger.getParseLogger().log(this.getClass().getName(),ex);
    	}catch (CoreException e)
    	{
    		ParseLogger.getParseLogger().log(this.getClass().getName(),e);
    	} catch (NullPointerException e)
    	{
    		// A NullPointerException anywhere above is logged and ends the handling of this one
    		// element; the visit of other elements goes on.
    		ParseLogger.getParseLogger().log(this.getClass().getName(),e);
    	}catch (InterruptedException ie)
    	{
    		ParseLogger.getParseLogger().log(this.getClass().getName(),ie);
    	}finally
		{
			// Released only if acquireReadLock returned, so a failure in getIndex or in the lock
			// call does not release a lock that was never taken.
			if (locked) index.releaseReadLock();
		}
	}


	/**
	 * Narrows candidate declaration names to one and returns its handle, setting theType to its
	 * owner along the way. It returns null when no candidate maps to a method declaration,
	 * constructor or destructor element. foundDefinitions must hold at least one name.
	 */
	private String findDeclarationHandle(IMethod method, IName[] foundDefinitions) throws CoreException,
			CModelException {
		ArrayList<IName> foundDefsArray = new ArrayList<IName>();
		for (IName iIndexName : foundDefinitions)
		{
			foundDefsArray.add(iIndexName);
		}					    		
		for (int i=0;i<foundDefinitions.length;i++)
		{

			// A name's file comes from its AST file location if it has one, else from its index
			// file; the element is then looked up at the name's node offset. Each block below
			// repeats this lookup.
			IASTFileLocation fileLocation = foundDefinitions[i].getFileLocation();
			IPath fromOSString=null;
			ITranslationUnit findTranslationUnitForLocation=null;

			if (fileLocation!=null)
			{
				fromOSString = Path.fromOSString(fileLocation.getFileName());
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());
			} else if (foundDefinitions[i] instanceof IIndexName)
			{
				IIndexFileLocation location = ((IIndexName)foundDefinitions[i]).getFile().getLocation();
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(location, method.getCProject());
			}
			if (findTranslationUnitForLocation != null)
			{
				ICElement elementAtOffset = findTranslationUnitForLocation.getElementAtOffset(fileLocation != null
						? fileLocation.getNodeOffset() : ((IIndexName)foundDefinitions[i]).getNodeOffset());
				//the elements related to this method could be template that will not be deleted by this code...
				if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
				{
					IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
					// Parameter count is the first filter: for a two-argument definition, one- and
					// three-argument overloads are removed from the working list.
					if (mDeclaration.getParameterTypes().length!=method.getParameterTypes().length)
					{
						foundDefsArray.remove(foundDefinitions[i]);
					}
				}
			}
		}
		// Exactly one survivor is resolved and returned directly; if it does not map to a method
		// element, the matching loop below still gets a turn.
		if (foundDefsArray.size()==1)
		{
			IASTFileLocation fileLocation = foundDefsArray.get(0).getFileLocation();
			IPath fromOSString=null;
			ITranslationUnit findTranslationUnitForLocation = null;
			if (fileLocation!=null)
			{
				fromOSString = Path.fromOSString(fileLocation.getFileName());
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());
			} else if (foundDefsArray.get(0) instanceof IIndexName)
			{
				IIndexFileLocation location = ((IIndexName)foundDefsArray.get(0)).getFile().getLocation();
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(location, method.getCProject());
			}
			if (findTranslationUnitForLocation != null)
			{
				ICElement elementAtOffset = findTranslationUnitForLocation.getElementAtOffset(fileLocation != null
						? fileLocation.getNodeOffset() : ((IIndexName)foundDefsArray.get(0)).getNodeOffset());
				//the elements related to this method could be template that will not be deleted by this code...
				if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
				{
					IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
					setMethodOwner(elementAtOffset);
					return TypeExtractor.getHandleIdentifier(mDeclaration);
				}
			}
		} else if (foundDefsArray.size()==0)
		{
			// If the count filter removed every candidate, the first original candidate is used
			// regardless of its parameters.
			IASTFileLocation fileLocation = foundDefinitions[0].getFileLocation();
			IPath fromOSString=null;
			ITranslationUnit findTranslationUnitForLocation = null;
			if (fileLocation!=null)
			{
				fromOSString = Path.fromOSString(fileLocation.getFileName());
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());
			} else if (foundDefinitions[0] instanceof IIndexName)
			{
				IIndexFileLocation location = ((IIndexName)foundDefinitions[0]).getFile().getLocation();
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(location, method.getCProject());
			}
			if (findTranslationUnitForLocation != null)
			{
				ICElement elementAtOffset = findTranslationUnitForLocation.getElementAtOffset(fileLocation != null
						? fileLocation.getNodeOffset() : ((IIndexName)foundDefinitions[0]).getNodeOffset());
				//the elements related to this method could be template that will not be deleted by this code...
				if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
				{
					IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
					setMethodOwner(elementAtOffset);
					return TypeExtractor.getHandleIdentifier(mDeclaration);
				}
			}
		} else
		{
			// With several survivors, those declared under a different C container from the
			// method's are dropped.
			for (int i=0;i<foundDefinitions.length;i++)
			{
				IASTFileLocation fileLocation = foundDefinitions[i].getFileLocation();
				IPath fromOSString=null;
				ITranslationUnit findTranslationUnitForLocation=null;
				if (fileLocation!=null)
				{
					fromOSString = Path.fromOSString(fileLocation.getFileName());
					findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());
				} else if (foundDefinitions[i] instanceof IIndexName)
				{
					IIndexFileLocation location = ((IIndexName)foundDefinitions[i]).getFile().getLocation();
					findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(location, method.getCProject());
				}
				if (findTranslationUnitForLocation != null)
				{
					ICElement elementAtOffset = findTranslationUnitForLocation.getElementAtOffset(fileLocation != null
							? fileLocation.getNodeOffset() : ((IIndexName)foundDefinitions[i]).getNodeOffset());
					//the elements related to this method could be template that will not be deleted by this code...
					if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
							(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
							(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
					{
						IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
						// Several candidates remain, so drop those whose C container ancestor
						// has a different path from the definition's. The size check means this
						// never removes the last one.
						if ((mDeclaration.getAncestor(ICElement.C_CCONTAINER)!=null)
								&&(!mDeclaration.getAncestor(ICElement.C_CCONTAINER).getPath().equals(method.getAncestor(ICElement.C_CCONTAINER).getPath()))  
								&& (foundDefsArray.size()>1))
						{
							foundDefsArray.remove(foundDefinitions[i]);
						}
					}
				}
			}
		}
		// Among the remaining names, the first method element becomes the pick, and a later one
		// replaces it only if its parameter type strings equal the method's exactly. For a method
		// with ["int"] and declarations (double) then (int), the (int) one wins. setMethodOwner
		// runs for every pick, so theType follows the final choice.
		if (foundDefsArray.size()>=1)
		{
			//determine which method definition is identical to the signature of the method
			IMethodDeclaration mDeclaration = null;
			for (IName iName : foundDefsArray)
			{
				IASTFileLocation fileLocation = iName.getFileLocation();
				IPath fromOSString=null;
				ITranslationUnit findTranslationUnitForLocation=null;
				if (fileLocation!=null)
				{
					fromOSString = Path.fromOSString(fileLocation.getFileName());
					findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());
				} else if (iName instanceof IIndexName)
				{
					IIndexFileLocation location = ((IIndexName)iName).getFile().getLocation();
					findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(location, method.getCProject());
				}
				if (findTranslationUnitForLocation != null)
				{
					ICElement elementAtOffset = findTranslationUnitForLocation.getElementAtOffset(fileLocation != null
							? fileLocation.getNodeOffset() : ((IIndexName)iName).getNodeOffset());
					//the elements related to this method could be template that will not be deleted by this code...
					if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
							(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
							(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
					{
						if (mDeclaration==null)
						{
							mDeclaration = (IMethodDeclaration)elementAtOffset;
							setMethodOwner(elementAtOffset);
						}else
						{
							String[] parameterTypes = method.getParameterTypes();
							String[] declarationParameterTypes = ((IMethodDeclaration)elementAtOffset).getParameterTypes();
							if (areIdentical(parameterTypes,declarationParameterTypes))
							{
								mDeclaration = (IMethodDeclaration)elementAtOffset;
								setMethodOwner(elementAtOffset);
							}
						}
					}
				}
			}
			if (mDeclaration!=null)
			{

				return TypeExtractor.getHandleIdentifier(mDeclaration);
			}
		} else 
		{
			// An empty list falls back to the first original candidate here too.
			IASTFileLocation fileLocation = foundDefinitions[0].getFileLocation();
			IPath fromOSString=null;
			ITranslationUnit findTranslationUnitForLocation = null;
			if (fileLocation!=null)
			{
				fromOSString = Path.fromOSString(fileLocation.getFileName());
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(fromOSString, method.getCProject());
			} else if (foundDefinitions[0] instanceof IIndexName)
			{
				IIndexFileLocation location = ((IIndexName)foundDefinitions[0]).getFile().getLocation();
				findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(location, method.getCProject());
			}
			if (findTranslationUnitForLocation != null)
			{
				ICElement elementAtOffset = findTranslationUnitForLocation.getElementAtOffset(fileLocation != null
						? fileLocation.getNodeOffset() : ((IIndexName)foundDefinitions[0]).getNodeOffset());
				//the elements related to this method could be template that will not be deleted by this code...
				if ((elementAtOffset != null) && ((elementAtOffset.getElementType()==ICElement.C_METHOD_DECLARATION)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_CTOR)||
						(elementAtOffset.getElementType()==ICElement.C_CLASS_DTOR)))
				{
					IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
					setMethodOwner(elementAtOffset);
					return TypeExtractor.getHandleIdentifier(mDeclaration);
				}
			}
		}
		return null;
	}

	/**
	 * Compares parameter type strings position by position with equals, so spelling must match:
	 * ["int","char*"] and ["int","char *"] count as different.
	 */
	private boolean areIdentical(String[] parameterTypes, String[] otherParameterTypes) {
		if (parameterTypes.length!=otherParameterTypes.length) return false;
		for (int i=0;i<otherParameterTypes.length;i++)
		{
			if (!parameterTypes[i].equals(otherParameterTypes[i])) return false;
		}
		return true;
	}

	/**
	 * Sets theType to the class owning the declaration: the nearest class ancestor, else an
	 * struct ancestor, else the unknown class. The element must be an
	 * IMethodDeclaration.
	 */
	private void setMethodOwner(ICElement elementAtOffset) {
		IMethodDeclaration mDeclaration = (IMethodDeclaration)elementAtOffset;
		ICElement ancestor = mDeclaration.getAncestor(ICElement.C_CLASS);
		if (ancestor==null)
		{
			ancestor = mDeclaration.getAncestor(ICElement.C_STRUCT);
		}
		if (ancestor!=null)
		{
			com.allenex.memoria.core.Class methodOwner = new com.allenex.memoria.core.Class(ancestor.getElementName());
			if (ancestor instanceof IStructureTemplateDeclaration)
			{
				methodOwner=new GenericClass(ancestor.getElementName());
			}
			// A type already registered under the ancestor's handle is reused instead of the new
			// object, so all methods of one class share one owner.
			Type findType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(ancestor));
			if (findType!=null)
			{
				methodOwner=(com.allenex.memoria.core.Class)findType;
			}
			// theType takes whatever addType returns for that handle.
			theType=(DataAbstraction)DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(ancestor), methodOwner);
		}else
		{
			theType=com.allenex.memoria.core.Class.getUnknownClass();
		}
	}
	
	/**
	 * Walks a method's AST node to attach its comments and, through OperationASTVisitor, its
	 * accesses and body metrics. functionBody is null for a declaration, and then the metrics are
	 * skipped. theMethod must already have a location, since comment extraction uses its file.
	 */
	private void collectVariablesAndFindAccesses(IIndex index, IMethodDeclaration methodDefinition, FunctionBody functionBody, Method theMethod) 
	{
		IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(astTranslationUnit.getContainingFilename());
		try
		{
			
			IASTNode definitionNode = nodeSelector.findEnclosingNode(methodDefinition.getSourceRange().getStartPos(), methodDefinition.getSourceRange().getLength());
			// A definition is an IASTFunctionDefinition and a prototype is an
			// IASTSimpleDeclaration; any other node leaves the method untouched.
			if ((definitionNode != null) && ((definitionNode instanceof IASTFunctionDefinition)||(definitionNode instanceof IASTSimpleDeclaration)))
			{
				List<Location> comments = CommentVisitor.extractComments(definitionNode.getTranslationUnit(), definitionNode, theMethod.getLocation().getFile());
				theMethod.setComments(comments);
				
				// The visitor gets the file of theType as it stands at this moment, which may be
				// the owner set by setMethodOwner.
				OperationASTVisitor visitor = OperationASTVisitor.instance(methodDefinition, theMethod, functionBody, index,theType.getFile());
				definitionNode.accept(visitor);
				if (functionBody!=null)
				{
					functionBody.setCyclomaticNumber(visitor.getCyclo());
					functionBody.setMaxNestingLevel(visitor.getMaxNesting());
					functionBody.setNumberOfDecisions(visitor.getNoDecisions());
					functionBody.setNumberOfExceptions(visitor.getNoExceptions());
					functionBody.setNumberOfExits(visitor.getNoExits());
					functionBody.setNumberOfLoops(visitor.getNoLoops());
					functionBody.setNumberOfStatements(visitor.getNoStatements());
				}
			}
		} catch (CModelException e)
		{
			ParseLogger.getParseLogger().log(this.getClass().getName(),e);	
		}
		
	}
	
	
    /**
     * Records a method declaration under its own handle, creating the Method if a matched
     * definition has not already registered it. Flags, access mode, return type, owner and icon
     * are set on every visit. Location is set only while the Method still points to the unknown
     * file, so a location already taken from a definition is kept.
     */
    private void handleMethodDeclaration(IMethodDeclaration method) 
    {   
    	IIndex index = null;
    	boolean locked = false;
    	try
    	{
    		index = CCorePlugin.getIndexManager().getIndex(method.getCProject(), IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
    		index.acquireReadLock();
    		locked = true;
    		
    		CDTIndexUI.elementToName(index, method);
    		
       		// The declaration's own handle is the key that a definition reuses when
       		// findDeclarationHandle matches it.
       		String handleIdentifier = TypeExtractor.getHandleIdentifier(method);
       		
            DefaultModelRepository modelRepository = DefaultModelRepository.getModelRepository();
            com.allenex.memoria.core.Method theMethod = modelRepository.findMethod(handleIdentifier);
            if (theMethod == null)
            {
            	String elementName = method.getElementName();
            	elementName=elementName.substring(elementName.lastIndexOf(":")+1,elementName.length());
                theMethod = new com.allenex.memoria.core.Method(elementName);
                modelRepository.addMethod(handleIdentifier, theMethod);
            }
            try
            {
                theMethod.setStatute(1);
                
                if (method.isPureVirtual())  theMethod.setAbstract();
                if (method.isConstructor())  theMethod.setConstructor();
                if (method.isDestructor())  theMethod.setDestructor();
                if (method.getVisibility() == ASTAccessVisibility.PRIVATE) theMethod.setAccessMode(4);
                if (method.getVisibility() == ASTAccessVisibility.PUBLIC) theMethod.setAccessMode(1);
                if (method.getVisibility() == ASTAccessVisibility.PROTECTED) theMethod.setAccessMode(2);
                
                if (method.isStatic()) theMethod.setStatic();
                // The location's file comes from the owner type, not from the element's
                // translation unit as in handleMethodDefinition.
                if (theMethod.getLocation().getFile().equals(File.getUnknownFile()))
                {
                	Location location = new Location(theType.getLocation().getFile());
                	ISourceRange sourceRange=method.getSourceRange();
                	location.setEndChar(sourceRange.getStartPos()+sourceRange.getLength());
                	location.setStartChar(sourceRange.getStartPos());
                	theMethod.setLocation(location);
                	theMethod.setNameRange(new NameRange(sourceRange.getIdStartPos(),sourceRange.getIdStartPos()+sourceRange.getIdLength()));
                	
                }
                // a method without a body still gets its comments and accesses collected, once
                // it has a location
                if (theMethod.getBody()==null)
                {
                    collectVariablesAndFindAccesses(index, method,null, theMethod);
                }
                // The return type is read from the declaration node, replacing any value a
                // definition set earlier.
                theMethod.setReturnType(computeReturnType(method));
                theMethod.setScope(theType);
                
        		theType.addMethod(theMethod);
        		
                if (method.isVirtual()) theMethod.setVirtual();
                
                // The icon is chosen from the declaration element on every visit.
                int putIcon = IconRepository.getInstance().repository.putIcon(method);
                theMethod.setIconID(putIcon);
            }
    		catch (CModelException ex)
            {
    			// Failures while filling in the Method are logged here, and the settings already
    			// made stay in place; the outer finally still releases the lock.
    			ParseLogger.getParseLogger().log(this.getClass().getName(),ex);
            }catch (CoreException e)
            {
            	ParseLogger.getParseLogger().log(this.getClass().getName(),e);
            } catch (NullPointerException e)
            {
            	ParseLogger.getParseLogger().log(this.getClass().getName(),e);
            }
    	}catch (CoreException ex)
    	{
    		ParseLogger.getParseLogger().log(this.getClass().getName(),ex);
    	}catch (InterruptedException ie)
    	{
    		ParseLogger.getParseLogger().log(this.getClass().getName(),ie);
    	}finally
		{
			if (locked) index.releaseReadLock();
		}
	}
    
    /**
     * Finds the declaration node over the element's source range and builds the return type from
     * its first decl-specifier child; for int f(); the type comes from the int specifier. With no
     * file location, no matching node or no decl specifier, it returns the unknown class added
     * under a null handle.
     */
    private Type computeReturnType(IMethodDeclaration methodDeclaration) throws CoreException 
    {
		// A null file location is logged as a warning and leads to the unknown-class result.
		IASTFileLocation fileLocation = astTranslationUnit.getFileLocation();
		if (fileLocation!=null)
		{
			String fileName = fileLocation.getFileName();
			IASTNodeSelector nodeSelector = astTranslationUnit.getNodeSelector(fileName);
			try
			{
				IASTNode declarationNode = nodeSelector.findEnclosingNode(methodDeclaration.getSourceRange().getStartPos(), methodDeclaration.getSourceRange().getLength());
				if ((declarationNode != null) && ((declarationNode instanceof IASTFunctionDefinition)||(declarationNode instanceof IASTSimpleDeclaration)))
				{
					IASTDeclaration declaration=(IASTDeclaration)declarationNode;
					for (IASTNode iastNode : declaration.getChildren() )
					{
						if (iastNode instanceof IASTDeclSpecifier)
						{
							return TypeExtractor.extractType(methodDeclaration.getCProject(), (IASTDeclSpecifier)iastNode);
						}
					}
				}
			} catch (CModelException e)
			{
				ParseLogger.getParseLogger().log(this.getClass().getName(),e);
			}
		} else
		{
			ParseLogger.getParseLogger().log(Level.WARNING, "IASTTranslationUnit.getFileLocation returned null for "+astTranslationUnit.getFilePath());
		}
		return DefaultModelRepository.getModelRepository().addType(null, com.allenex.memoria.core.Class.getUnknownClass());
	}
  

	/**
	 * Returns the single shared visitor after pointing it at the given owner type and AST. Each
	 * call overwrites both, so visits must follow the instance call for the file they belong to.
	 */
	public static ICElementVisitor instance(DataAbstraction theType, IASTTranslationUnit astTranslationUnit) {
		if (instance==null) instance = new MethodVisitor();
		initialize(theType, astTranslationUnit);
		return instance;
	}

	/**
	 * Writes both fields on the shared instance, which the caller must already have created.
	 */
	private static void initialize(DataAbstraction theType,IASTTranslationUnit astTranslationUnit) {
		instance.astTranslationUnit=astTranslationUnit;
		instance.theType = theType;
	}

}
