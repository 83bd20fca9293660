package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.InheritanceRelation;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypedefDecorator;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IName;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBase;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPParameter;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IStructure;
import org.eclipse.cdt.core.model.IStructureDeclaration;
import org.eclipse.cdt.core.model.IStructureTemplateDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITypeDef;
import org.eclipse.core.runtime.CoreException;

/**
 * Resolves the C++ base classes of a class through the CDT index. It records them as ancestor and
 * descendant links and as inheritance relations in the model repository. It also marks a class
 * abstract when a pure virtual method has no matching non-pure method.
 */
public class SuperTypeFinder {

	

	/**
	 * Check if there are any pure virtual functions left in the type's list of functions
	 * This finds cases where an abstract and subclass function is overridden but none are reimplemented 
	 * in the concrete derived class
	 * 
	 */
	private void checkIsAbstract(Class currentClass, ICPPMethod[] functions) {
		// Partition the methods so each pure virtual one can be matched against the non-pure ones.
		List<ICPPMethod> pureVirtual = new ArrayList<ICPPMethod>(); 
		List<ICPPMethod> others = new ArrayList<ICPPMethod>(); 
		for (ICPPMethod aMethod : functions) {
			if(aMethod.isPureVirtual()){
				pureVirtual.add(aMethod); 
			}
			else {
				others.add(aMethod); 
			}
		}
		//Check the signatures match (since overloading makes matching by just name too broad)
		for (ICPPMethod virtualMethod : pureVirtual) {
			// A single unmatched pure virtual method is enough to mark the class abstract; an
			// empty method array leaves it untouched.
			if(!checkForImplementation(virtualMethod, others)){
				currentClass.setAbstract(); 
			}
		}
	}

	/**
	 * @param virtualMethod
	 * @param others
	 * @return true if the signature for virtualMethod matches any in others
	 */
	private boolean checkForImplementation(ICPPMethod virtualMethod, List<ICPPMethod> others) {
		for (ICPPMethod otherMethod : others) {
			ICPPParameter[] parameters = otherMethod.getParameters(); 
			ICPPParameter[] virtualParameters = virtualMethod.getParameters(); 
			// Name and parameter count are checked first, so overloads with a different number of
			// parameters are never compared by type.
			if(otherMethod.getName().equals(virtualMethod.getName()) && parameters.length == virtualParameters.length) {
				boolean match = otherMethod.getType().isSameType(virtualMethod.getType()); 
				if(match){
					return true; 
				}
				//In some cases we can't find the binding (even in the index) - so we have to use this
				if(otherMethod.getType().toString().equals(virtualMethod.getType().toString())){
					return true; 
				}
			}
		}
		return false;
	}

	/**
	 * Procedure to find super types. Uses the Index to find relevant elements. 
	 * 
	 * @param currentClass
	 * @param structure
	 * @throws CModelException
	 * @throws CoreException
	 */
	public void findSuperTypes(Class currentClass, final IStructureDeclaration structure) throws CModelException, CoreException {
		// The index spans every C project in the workspace, so a base class declared in another
		// project can still be resolved.
		ICProject[] scope = CoreModel.getDefault().getCModel().getCProjects(); 
		IIndex index = CCorePlugin.getIndexManager().getIndex(scope);
		boolean locked = false;
		
		try {
			// Everything that reads the index stays inside this try, because the read lock is
			// released in finally.
			index.acquireReadLock();
			locked = true;

			IIndexBinding binding = CDTIndexUI.elementToBinding(index, structure); 
			if(binding instanceof ICPPClassType) {
				ICPPClassType classType = (ICPPClassType) binding;				
				ICPPBase[] bases = classType.getBases();
				
				//check if abstract
				if(structure instanceof IStructure) { 
					IStructure aStructure = (IStructure) structure;  
					if(!aStructure.isAbstract()){
						checkIsAbstract(currentClass, classType.getMethods()); 
					}
				}
				
				for (int i = 0; i < bases.length; i++) {
					ICPPBase base = bases[i];
					
					// the base class binding (this CDT version has no base-class specifier name)
					IBinding baseClassBinding = base.getBaseClass();

					// Definitions are looked up first, and declarations only when there are none;
					// with several hits the first one found is used.
					IIndexName[] foundDefinitions = index.findNames(baseClassBinding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
					if (foundDefinitions.length == 0) {
						ParseLogger.getParseLogger().log(Level.WARNING,"No definition found for the base class");
						IIndexName[] foundDeclarations = index.findNames(baseClassBinding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);						
						// A base with no names of either kind is only logged and produces no
						// relation.
						if (foundDeclarations.length == 0) {
							ParseLogger.getParseLogger().log(Level.WARNING,"No declaration found for the base class");							
						} else {
							if(foundDeclarations.length > 1)
							{
								ParseLogger.getParseLogger().log(Level.WARNING,"More than 1 definition found for the base class - returning the first one found");
							}
							IIndexName indexName = foundDeclarations[0];
							addInheritanceRelation(currentClass, structure, base,indexName);
						}
					} else {
						if(foundDefinitions.length > 1)
						{
							ParseLogger.getParseLogger().log(Level.WARNING,"More than 1 definition found for the base class - returning the first one found");
						}
						IIndexName indexName = foundDefinitions[0];
						addInheritanceRelation(currentClass, structure, base, indexName);
					}
				}
			} 
		} catch (DOMException e1) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e1);
		} catch (InterruptedException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} finally {
			if (locked)
				index.releaseReadLock();
		}
	}

	/**
	 * This method takes the location information for the indexName
	 * and uses it to find the element that the base class is declared as.
	 * It then add the Inheritance relationship the the current class being analysed.   
	 * @param currentClass
	 * @param structure
	 * @param base
	 * @param indexName
	 * @throws CoreException
	 * @throws CModelException
	 * @throws DOMException
	 */
	private void addInheritanceRelation(Class currentClass, final IStructureDeclaration structure,
			ICPPBase base, IIndexName indexName) throws CoreException, CModelException, DOMException {
		IIndexFile  file = indexName.getFile();
		// The index file is mapped back to a translation unit of the structure's own project; a
		// null result only logs a warning.
		ITranslationUnit tu = CoreModelUtil.findTranslationUnitForLocation(file.getLocation(), structure.getCProject());
		if(tu != null){
			boolean library = false; 

			// units below a virtual container are treated as library code
			if(tu.getAncestor(ICElement.C_VCONTAINER) != null){
				library = true; 
			}

			// The model element at the name's offset decides whether the base becomes a typedef, a
			// generic class or a plain class; any other element kind adds nothing.
			ICElement element = tu.getElementAtOffset(indexName.getFileLocation().getNodeOffset());
			if (element instanceof IStructureDeclaration || element instanceof ITypeDef || element instanceof IStructureTemplateDeclaration ){

				Type type = new Class(element.getElementName()); 

				if(element instanceof ITypeDef){
					type = new TypedefDecorator(element.getElementName()); 
				}
				else if(element instanceof IStructureTemplateDeclaration) {
					type = new GenericClass(element.getElementName()); 
				}

				// The object returned by the repository, not the locally built type, is the one
				// linked below.
				DataAbstraction baseClass = (DataAbstraction) DefaultModelRepository.getModelRepository().
						addType(TypeExtractor.getHandleIdentifier(element),type); 

				// Links are made in both directions, and the relation below is also registered on
				// both sides, so the two sides stay paired.
				currentClass.addAncestor(baseClass);
				baseClass.addDescendant(currentClass);

				// map the base visibility to the model's inheritance kind
				final int visibility = base.getVisibility();
				final byte relationType;
				// Private visibility maps to kind 1 and public to kind 0; every other value,
				// including unexpected ones, maps to kind 2.
				if (visibility == ICPPBase.v_private)
					relationType = 1; 
				else if (visibility == ICPPBase.v_public)
					relationType = 0;
				else
					relationType = 2;

				InheritanceRelation rel = new InheritanceRelation(currentClass, baseClass, relationType); 
				baseClass.addRelationAsAncestor(rel);

				currentClass.addRelationAsDescendent(rel);

				// Library bases get statute 2 and are scoped to, and registered in, the shared
				// unknown file rather than their own file.
				if(library) {
					baseClass.setStatute(2);
					baseClass.setScope(File.getUnknownFile()); 
					File.getUnknownFile().addType(baseClass);
				}
			}
		}
		else {
			ParseLogger.getParseLogger().log(Level.WARNING,"findTranslationUnitForLocation returned null for "+file.getLocation().getFullPath());
		}
	}
}
