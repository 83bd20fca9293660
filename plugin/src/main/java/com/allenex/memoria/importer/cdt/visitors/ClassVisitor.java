/*
 * Turns CDT model elements for classes, structs, unions and enumerations into memoria
 * DataAbstractions, registering each in the shared model repository and in the current
 * TypeContainer. One shared visitor is configured through instance(...) with the file, AST and
 * container before each accept call. Nested types recurse through that same instance with the
 * outer abstraction as their container. Each builder first looks up the element's handle
 * identifier in the repository and reuses a type found there, otherwise creates and registers one,
 * then sets flags, statute, location, name range and scope. Bare declarations are resolved through
 * the CDT index to their definition; methods, fields, typedefs and using directives go to their
 * own visitors.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Namespace;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypeContainer;
import com.allenex.memoria.core.Union;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IEnumeration;
import org.eclipse.cdt.core.model.INamespace;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IStructure;
import org.eclipse.cdt.core.model.IStructureDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;

/**
 * Single shared visitor whose three instance fields are overwritten by every instance(...) call,
 * so state from the latest configuration is what visit() uses.
 */
public class ClassVisitor implements ICElementVisitor {

	/**
	 * Created lazily by instance(...) or clearAST() and shared by every caller, including the
	 * recursive calls made for nested types.
	 */
	private static ClassVisitor instance;

	/**
	 * File stamped on every Location and DataAbstraction built here.
	 */
	private File theFile;

	/**
	 * AST handed on to the member visitors; clearAST() sets it to null.
	 */
	private IASTTranslationUnit astTranslationUnit;

	/**
	 * Container that receives the types built for top-level definitions and for declarations
	 * without a definition.
	 */
	private TypeContainer typeContainer;

	/**
	 * CORE CONCEPT: Classes, Structs are all created a part of
	 * Memoria Model Data Abstractions, except for the case of duplicate declarations/definitions
	 */

	private ClassVisitor() {
		// Singleton
	}

	/**
	 * Creates the instance if needed so it can be called before any instance(...) call, and leaves
	 * theFile and typeContainer untouched.
	 */
	public static void clearAST() {
		if (instance == null) {
			instance = new ClassVisitor();
		}
		instance.astTranslationUnit = null;

	}

	@Override
	public boolean visit(ICElement element) {

		try {
			// Elements of any other type fall straight through to return false.
			if (element.getElementType() == ICElement.C_CLASS_DECLARATION ||
				element.getElementType() == ICElement.C_CLASS ||
				element.getElementType() == ICElement.C_STRUCT ||
				element.getElementType() == ICElement.C_STRUCT_DECLARATION ||
				element.getElementType() == ICElement.C_UNION ||
				element.getElementType() == ICElement.C_UNION_DECLARATION ||
				element.getElementType() == ICElement.C_ENUMERATION) {

				// IStructureDeclaration covers classes, structs and unions; only an IStructure
				// carries a body, so anything else is a bare declaration.
				if (element instanceof IStructureDeclaration) {
					IStructureDeclaration structureDeclaration = (IStructureDeclaration) element;
					if (structureDeclaration instanceof IStructure) {
						IStructure theStructure = (IStructure) structureDeclaration;
						DataAbstraction handledStructure = handleDefinition(theStructure);
						// The icon is registered even when building the abstraction failed and
						// handledStructure is null; the id is then simply not attached.
						int putIcon = IconRepository.getInstance().repository.putIcon(element);
						if (handledStructure != null) {
							handledStructure.setIconID(putIcon);
							// Children are visited in a fixed order: method declarations, methods,
							// fields, typedefs, nested classes, enums, structs, unions, then using
							// directives, each with handledStructure as owner.
							List<ICElement> structures = theStructure
									.getChildrenOfType(ICElement.C_METHOD_DECLARATION);

							for (ICElement icElement : structures) {
								icElement.accept(MethodVisitor.instance(handledStructure,
										astTranslationUnit));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_METHOD);

							for (ICElement icElement : structures) {
								icElement.accept(MethodVisitor.instance(handledStructure,
										astTranslationUnit));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_FIELD);

							for (ICElement icElement : structures) {
								icElement.accept(AttributeVisitor.instance(handledStructure,
										astTranslationUnit));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_TYPEDEF);

							for (ICElement icElement : structures) {
								icElement.accept(TypeDefVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							// Each recursive instance(...) call re-points the shared fields, so
							// after these loops typeContainer stays set to handledStructure until
							// the next instance(...) call.
							structures = theStructure.getChildrenOfType(ICElement.C_CLASS_DECLARATION);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_CLASS);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_ENUMERATION);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_STRUCT);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_STRUCT_DECLARATION);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_UNION);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_UNION_DECLARATION);

							for (ICElement icElement : structures) {
								icElement.accept(
										ClassVisitor.instance(theFile, astTranslationUnit, handledStructure));
							}

							structures = theStructure.getChildrenOfType(ICElement.C_USING);

							for (ICElement icElement : structures) {
								icElement.accept(
										UsingVisitor.instance(handledStructure));
							}
						}
					}
					else {
						// The result is discarded here; the declaration is resolved through the
						// index, and when no definition exists the declaration itself is modeled
						// in typeContainer.
						constructEntityFromDeclaration(structureDeclaration);
					}
				}

				// Checked separately from the structure branch because an IEnumeration is handled
				// by the enum overload; if that overload returns null, the enumerators receive a
				// null owner.
				if (element instanceof IEnumeration) {
					DataAbstraction enumType =
							constructEntityFromDefinition((IEnumeration) element);
					List<ICElement> enumerators =
							((IEnumeration) element).getChildrenOfType(ICElement.C_ENUMERATOR);
					for (ICElement icElement : enumerators) {
						icElement.accept(AttributeVisitor.instance(enumType, astTranslationUnit));
					}
				}
			}
		} catch (CoreException e) {
			// Returning false below stops CDT from walking this element's children, since the
			// loops above already dispatch them explicitly.
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		catch (Throwable e) {
			// Catching Throwable keeps one failing element from propagating out of the visitor's
			// accept call.
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}

		return false;
	}

	/**
	 * Adds the abstract and struct flags, which only an IStructure definition exposes, on top of
	 * the shared definition handling.
	 */
	private DataAbstraction handleDefinition(IStructure theStructure)
			throws CModelException {
		DataAbstraction handledStructure = constructEntityFromDefinition(theStructure);
		if (handledStructure instanceof com.allenex.memoria.core.Class) {
			if (theStructure.isAbstract()) {
				((com.allenex.memoria.core.Class) handledStructure).setAbstract();
			}
			if (theStructure.isStruct()) {
				((com.allenex.memoria.core.Class) handledStructure).setStructure();
			}
		}
		return handledStructure;
	}

	/**
	 * Handles probable Static class definition
	 *
	 * @param container the container the type is added to
	 * @param structureDeclaration theClassStructure
	 * @return Class can be of any kind with all the super types added
	 * @throws CModelException
	 */
	private DataAbstraction handleStructure(TypeContainer container, IStructureDeclaration structureDeclaration)
			throws CModelException {
		// Reuse the type if the model repository already holds it
		DataAbstraction dataAbstraction;
		// Handle identifiers are the repository key, so a type seen earlier from another file is
		// updated rather than duplicated.
		Type foundType = DefaultModelRepository.getModelRepository()
				.findType(TypeExtractor.getHandleIdentifier(structureDeclaration));
		if (foundType != null && foundType instanceof DataAbstraction) {
			dataAbstraction = (DataAbstraction) foundType;
		}
		else {
			dataAbstraction = createType(structureDeclaration);
		}

		if (dataAbstraction instanceof com.allenex.memoria.core.Class) {
			com.allenex.memoria.core.Class theClass = (com.allenex.memoria.core.Class) dataAbstraction;
			if (structureDeclaration.isStatic()) {
				theClass.setStatic();
			}
			if (structureDeclaration.isClass()) {
				try {
					new SuperTypeFinder().findSuperTypes(theClass, structureDeclaration);
				} catch (CoreException e) {
					ParseLogger.getParseLogger().log(this.getClass().getName(), e);
				}
			}
		}

		// Statute 2 is set when CDT reports the structure as not known, 1 otherwise.
		if (!structureDeclaration.isStructureKnown()) {
			dataAbstraction.setStatute(2);
		}
		else {
			dataAbstraction.setStatute(1);
		}

		// Offsets come from the CDT source range: with start 120 and length 45 the location spans
		// 120 to 165; an id start of 126 and id length 3 gives a name range of 126 to 129.
		Location location = new Location(theFile);
		ISourceRange sourceRange = structureDeclaration.getSourceRange();
		location.setEndChar(sourceRange.getStartPos() + sourceRange.getLength());
		location.setStartChar(sourceRange.getStartPos());
		dataAbstraction.setLocation(location);
		dataAbstraction.setNameRange(new NameRange(sourceRange.getIdStartPos(),
				sourceRange.getIdStartPos() + sourceRange.getIdLength()));
		dataAbstraction.setScope(container);
		dataAbstraction.setFile(theFile);
		// Unlike the definition builders, this method uses the container passed in rather than the
		// field.
		container.addType(dataAbstraction);
		return dataAbstraction;
	}

	/**
	 * Enumerations are modeled as a Class flagged as enum and registered under the element's
	 * handle so later lookups reuse it.
	 */
	private DataAbstraction createType(IEnumeration structureDeclaration) throws CModelException {
		DataAbstraction dataAbstraction;
		dataAbstraction = new com.allenex.memoria.core.Class(structureDeclaration.getElementName());
		((com.allenex.memoria.core.Class) dataAbstraction).setEnum();
		DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(structureDeclaration),
				dataAbstraction);
		return dataAbstraction;

	}

	private DataAbstraction createType(IStructureDeclaration structureDeclaration)
			throws CModelException {
		Type dataAbstraction;
		// Unions get their own model type; classes and structs both become Class and are told
		// apart later by handleDefinition.
		if (structureDeclaration.isUnion()) {

			dataAbstraction = new Union(structureDeclaration.getElementName());
		}
		else {
			dataAbstraction = new com.allenex.memoria.core.Class(structureDeclaration.getElementName());
		}
		DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(structureDeclaration),
				dataAbstraction);
		return (DataAbstraction) dataAbstraction;
	}

	/**
	 * Finds where a forward-declared type is defined and returns the model type for that
	 * definition, or null when the lookup fails or the definition is not an IStructure.
	 */
	private DataAbstraction constructEntityFromDeclaration(IStructureDeclaration structureDeclaration) {
		try {
			// The index spans every C project in the workspace, so a definition in another project
			// can be found.
			ICProject[] scope = CoreModel.getDefault().getCModel().getCProjects();
			IIndex index = CCorePlugin.getIndexManager().getIndex(scope);
			boolean locked = false;
			// The binding is looked up before the read lock is taken.
			IIndexBinding binding = CDTIndexUI.elementToBinding(index, structureDeclaration);
			try {
				index.acquireReadLock();
				// The flag lets the finally block release only a lock that was actually acquired.
				locked = true;
				IIndexName[] definitions = index.findNames(binding,
						IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
				// With no definition anywhere, the declaration itself becomes the model type,
				// placed in typeContainer.
				if (definitions.length == 0) {
					return handleStructure(typeContainer, structureDeclaration);
				}

				// With several definitions, a warning is logged and the first one is used.
				if (definitions.length > 1) {
					ParseLogger.getParseLogger().log(Level.WARNING,
							"Multiple definitions found for " + structureDeclaration.getElementName());
				}
				IIndexName indexName = definitions[0];
				IIndexFile file = indexName.getFile();
				ITranslationUnit translationUnit
							= CoreModelUtil.findTranslationUnitForLocation(file.getLocation(),
									structureDeclaration.getCProject());
				// A definition whose file maps to no translation unit in this project yields null
				// after a warning.
				if (translationUnit == null) {
					ParseLogger.getParseLogger().log(Level.WARNING,
							"findTranslationUnitForLocation returned null for "
									+ file.getLocation().getFullPath());
					return null;
				}
				// Looks up the model element at the offset recorded for the definition's name in
				// its file.
				ICElement elementAtOffset = translationUnit.getElementAtOffset(
						indexName.getFileLocation().getNodeOffset());
				if (elementAtOffset instanceof IStructure) {
					IStructure strDecl = (IStructure) elementAtOffset;
					
					// Reuse the type if the model repository already holds it
					DataAbstraction dataAbstraction;
					Type foundType = DefaultModelRepository.getModelRepository()
							.findType(TypeExtractor.getHandleIdentifier(elementAtOffset));
					if (foundType != null && foundType instanceof DataAbstraction) {
						dataAbstraction = (DataAbstraction) foundType;
					}
					else {
						// A type created here is registered in the repository but gets no
						// location, scope or container; those are set when the defining file is
						// visited.
						dataAbstraction = createType(strDecl);
					}
					return dataAbstraction;
				}
			}
			catch (InterruptedException e) {
				ParseLogger.getParseLogger().log(this.getClass().getName(), e);
			}
			finally {
				if (locked) {
					index.releaseReadLock();
				}
			}
		}
		catch (CModelException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		return null;
	}


	/**
	 * Builds or reuses an enum type and gives it static flag, statute, location and scope; enums
	 * are not given a namespace here.
	 */
	private DataAbstraction constructEntityFromDefinition(IEnumeration structureDefinition) {
		try {
			DataAbstraction dataAbstraction;
			Type foundType = DefaultModelRepository.getModelRepository()
					.findType(TypeExtractor.getHandleIdentifier(structureDefinition));
			if (foundType != null && foundType instanceof DataAbstraction) {
				dataAbstraction = (DataAbstraction) foundType;
			}
			else {
				dataAbstraction = createType(structureDefinition);
			}

			if (dataAbstraction instanceof com.allenex.memoria.core.Class) {
				com.allenex.memoria.core.Class theClass = (com.allenex.memoria.core.Class) dataAbstraction;
				if (structureDefinition.isStatic()) {
					theClass.setStatic();
				}
			}

			if (!structureDefinition.isStructureKnown()) {
				dataAbstraction.setStatute(2);
			}
			else {
				dataAbstraction.setStatute(1);
			}

			Location location = new Location(theFile);
			ISourceRange sourceRange = structureDefinition.getSourceRange();
			location.setEndChar(sourceRange.getStartPos() + sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			dataAbstraction.setLocation(location);
			dataAbstraction.setNameRange(new NameRange(sourceRange.getIdStartPos(),
					sourceRange.getIdStartPos() + sourceRange.getIdLength()));
			dataAbstraction.setFile(theFile);
			// The enum is scoped to the container set by the latest instance(...) call.
			dataAbstraction.setScope(typeContainer);
			typeContainer.addType(dataAbstraction);
			return dataAbstraction;
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		return null;
	}


	/**
	 * Builds or reuses the model type for a class, struct or union definition; only a Class gets
	 * the static flag and super types.
	 */
	private DataAbstraction constructEntityFromDefinition(IStructure structureDefinition) {
		try {
			DataAbstraction dataAbstraction;
			Type foundType = DefaultModelRepository.getModelRepository()
					.findType(TypeExtractor.getHandleIdentifier(structureDefinition));
			if (foundType != null && foundType instanceof DataAbstraction) {
				dataAbstraction = (DataAbstraction) foundType;
			}
			else {
				dataAbstraction = createType(structureDefinition);
			}

			if (dataAbstraction instanceof com.allenex.memoria.core.Class) {
				com.allenex.memoria.core.Class theClass = (com.allenex.memoria.core.Class) dataAbstraction;
				if (structureDefinition.isStatic()) {
					theClass.setStatic();
				}
				// Super types are looked up only for classes; a failure is logged without stopping
				// the rest of the build.
				if (structureDefinition.isClass()) {
					try {
						new SuperTypeFinder().findSuperTypes(theClass, structureDefinition);
					} catch (CoreException e) {
						ParseLogger.getParseLogger().log(this.getClass().getName(), e);
					}
				}
			}
			if (!structureDefinition.isStructureKnown()) {
				dataAbstraction.setStatute(2);
			}
			else {
				dataAbstraction.setStatute(1);
			}

			// The nearest enclosing namespace, or null for a type outside any namespace.
			ICElement ancestor = structureDefinition.getAncestor(ICElement.C_NAMESPACE);
			INamespace namesp = (INamespace) ancestor;
			if (namesp != null) {
				// It belongs to a namespace
				Namespace namespace = NamespaceVisitor.instance(theFile, astTranslationUnit)
						.addNamespace(namesp);
				namespace.addClass(dataAbstraction);
				dataAbstraction.setNamespace(namespace);
			}

			Location location = new Location(theFile);
			ISourceRange sourceRange = structureDefinition.getSourceRange();
			location.setEndChar(sourceRange.getStartPos() + sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			dataAbstraction.setLocation(location);
			dataAbstraction.setNameRange(new NameRange(sourceRange.getIdStartPos(),
					sourceRange.getIdStartPos() + sourceRange.getIdLength()));
			dataAbstraction.setFile(theFile);
			dataAbstraction.setScope(typeContainer);
			typeContainer.addType(dataAbstraction);
			return dataAbstraction;
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		return null;
	}

	/**
	 * Reconfigures the shared visitor on every call, so a caller must obtain it again right before
	 * each accept.
	 */
	public static ICElementVisitor instance(File theFile, IASTTranslationUnit astTranslationUnit,
			TypeContainer typeContainer) {
		if (instance == null) {
			instance = new ClassVisitor();
		}
		initialize(theFile, astTranslationUnit, typeContainer);
		return instance;
	}

	private static void initialize(File theFile, IASTTranslationUnit astTranslationUnit,
			TypeContainer typeContainer) {
		instance.theFile = theFile;
		instance.astTranslationUnit = astTranslationUnit;
		instance.typeContainer = typeContainer;
	}
}
