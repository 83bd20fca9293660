/*
 * Records C++ inheritance in the model for one class. findSuperTypes looks the declaration up in
 * the CDT index under a read lock. It marks the model class abstract when a pure virtual method
 * has no matching counterpart. It then resolves each base class specifier to a definition, or
 * failing that a declaration, in the index. addInheritanceRelation maps that index name back to a
 * C model element, obtains the matching model type from the shared model repository and links both
 * classes in both directions with an InheritanceRelation; bases outside the project's ordinary
 * sources are placed in the unknown file.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.InheritanceRelation;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypedefDecorator;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IName;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBase;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMember;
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
 * This class will locate the super types for a class/structure.
 *
 */
public class SuperTypeFinder {

	/*
	 * Marks the class abstract if one of its pure virtual methods has no
	 * matching implementation among the other methods.
	 */
	private void checkIsAbstract(com.allenex.memoria.core.Class theClass, ICPPMethod[] methods) {
		// Splits the methods into pure virtual ones and the rest; a pure virtual method counts as
		// implemented only if some non-pure method matches it. For example, a class whose only
		// method is virtual void f() = 0 leaves f unmatched, so it is marked abstract.
		List pureVirtuals = new ArrayList();
		List others = new ArrayList();
		for (ICPPMethod method : methods) {
			if (method.isPureVirtual()) {
				pureVirtuals.add(method);
			} else {
				others.add(method);
			}
		}

		for (Iterator it = pureVirtuals.iterator(); it.hasNext();) {
			ICPPMethod pvMethod = (ICPPMethod) it.next();
			if (!checkForImplementation(pvMethod, others)) {
				theClass.setAbstract();
			}
		}
	}

	/*
	 * Looks for a method with the same name, parameter count and type.
	 */
	private boolean checkForImplementation(ICPPMethod binding, List methods) {
		// A match needs an equal name and parameter count plus the same function type, compared
		// first through isSameType and, when that says no, through equal toString text of both
		// types. An empty list returns false.
		for (Iterator it = methods.iterator(); it.hasNext();) {
			ICPPMethod mb = (ICPPMethod) it.next();
			ICPPParameter[] mbParams = mb.getParameters();
			ICPPParameter[] mParams = binding.getParameters();

			if (mb.getName().equals(binding.getName()) && mbParams.length == mParams.length
					&& mb.getType().isSameType(binding.getType())) {
				return true;
			} else if (mb.getName().equals(binding.getName()) && mbParams.length == mParams.length
					&& mb.getType().toString().equals(binding.getType().toString())) {
				return true;
			}
		}
		return false;
	}

	public void findSuperTypes(com.allenex.memoria.core.Class aNewClass, IStructureDeclaration declaration)
			throws CModelException, CoreException {
		// The index spans every C project of the C model, so a base class defined in another
		// project can still be found.
		ICProject[] projects = CoreModel.getDefault().getCModel().getCProjects();
		IIndex index = CCorePlugin.getIndexManager().getIndex(projects);
		// locked becomes true only after acquireReadLock returns, so finally releases the lock
		// only when it was really taken, including when acquiring it is interrupted.
		boolean locked = false;
		try {
			index.acquireReadLock();
			locked = true;

			IIndexBinding binding = CDTIndexUI.elementToBinding(index, declaration);

			// Bindings that are not C++ class types skip all of the work below.
			if (binding instanceof ICPPClassType) {
				ICPPClassType classType = (ICPPClassType) binding;
				ICPPBase[] baseTypes = classType.getBases();
				if (declaration instanceof IStructure && !((IStructure) declaration).isAbstract()) {
					ICPPMethod[] methods = classType.getMethods();
					checkIsAbstract(aNewClass, methods);
				}

				for (int i = 0; i < baseTypes.length; i++) {
					ICPPBase base = baseTypes[i];
					IName baseNameSpecName = base.getBaseClassSpecifierName();
					IBinding classBinding = null;
					IIndexName[] superclassDefs = null;
					// The name written in the base clause is resolved through the index when
					// available; otherwise the base class binding itself is used.
					if (baseNameSpecName != null)
						classBinding = index.findBinding(baseNameSpecName);
					else
						classBinding = base.getBaseClass();

					// Looking for the class definition
					superclassDefs = index.findNames(classBinding,
							IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

					IIndexName superClassName = null;
					// Definitions are preferred and declarations are the fallback; when both lists
					// are empty the base is skipped with only a warning, and with several
					// candidates the first one is used.
					if (superclassDefs.length == 0) {
						ParseLogger.getParseLogger().warn("No definition found for the base class");
						IIndexName[] superclassDecls = index.findNames(classBinding,
								IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
						if (superclassDecls.length == 0) {
							ParseLogger.getParseLogger().warn("No declaration found for the base class");
						} else {
							if (superclassDecls.length > 1) {
								ParseLogger.getParseLogger().warn(
										"More than 1 definition found for the base class - returning the first one found");
							}
							superClassName = superclassDecls[0];
							addInheritanceRelation(aNewClass, declaration, base, superClassName);
						}
					} else {
						if (superclassDefs.length > 1) {
							ParseLogger
									.getParseLogger()
									.warn(
											"More than 1 definition found for the base class - returning the first one found");
						}
						superClassName = superclassDefs[0];
						addInheritanceRelation(aNewClass, declaration, base, superClassName);
					}
				}
			}
		} catch (DOMException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		} catch (InterruptedException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		} finally {
			if (locked)
				index.releaseReadLock();
		}
	}

	private void addInheritanceRelation(com.allenex.memoria.core.Class aNewClass, IStructureDeclaration declaration,
			ICPPBase base, IIndexName superClassName) throws CoreException, CModelException, DOMException {
		// The file of the chosen index name is mapped back to a translation unit of the declaring
		// class's project; without one no relation is added.
		IIndexFile file = superClassName.getFile();
		ITranslationUnit findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(file.getLocation(),
				declaration.getCProject());

		if (findTranslationUnitForLocation != null) {
			boolean external = false;

			// A translation unit with an ICElement.C_VCONTAINER ancestor is treated as external.
			if (null != findTranslationUnitForLocation.getAncestor(ICElement.C_VCONTAINER)) {
				external = true;
			}
			// The element at the name's offset picks the model type: a plain Class by default, a
			// TypedefDecorator for a typedef, a GenericClass for a class template; any other
			// element adds no relation.
			ICElement element = findTranslationUnitForLocation.getElementAtOffset(superClassName.getFileLocation()
					.getNodeOffset());
			if (element instanceof IStructureDeclaration || element instanceof ITypeDef
					|| element instanceof IStructureTemplateDeclaration) {

				Type enclosingType = new com.allenex.memoria.core.Class(element.getElementName());
				if (element instanceof ITypeDef) {
					enclosingType = new TypedefDecorator(element.getElementName());
				} else if (element instanceof IStructureTemplateDeclaration) {
					enclosingType = new GenericClass(element.getElementName());
				}
				// The object the repository returns for the element's handle identifier is the one
				// linked, not necessarily the one just built.
				DataAbstraction superType = (DataAbstraction) DefaultModelRepository.getModelRepository().addType(
						TypeExtractor.getHandleIdentifier(element), enclosingType);

				aNewClass.addAncestor(superType);
				superType.addDescendant(aNewClass);
				int visibility;
				// Base visibility is stored as a byte: private becomes 1, public 0, and any other
				// value, such as protected, 2.
				switch (base.getVisibility()) {
				case ICPPMember.v_private:
					visibility = 1;
					break;
				case ICPPMember.v_public:
					visibility = 0;
					break;
				default:
					visibility = 2;
					break;
				}
				InheritanceRelation inheritance = new InheritanceRelation(aNewClass, superType, (byte) visibility);
				superType.addRelationAsAncestor(inheritance);
				aNewClass.addRelationAsDescendent(inheritance);

				// External bases get statute 2 and are scoped to, and added into, the shared
				// unknown file.
				if (external) {
					superType.setStatute(2);
					superType.setScope(File.getUnknownFile());
					File.getUnknownFile().addType(superType);
				}
			}
		} else {
			ParseLogger.getParseLogger().warn(
					"findTranslationUnitForLocation returned null for " + file.getLocation().getFullPath());
		}
	}
}
