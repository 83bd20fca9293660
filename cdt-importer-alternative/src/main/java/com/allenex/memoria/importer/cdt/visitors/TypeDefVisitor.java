/*
 * Models each typedef met during a CDT element walk as a TypedefDecorator, registered under the
 * typedef's handle and pointing at the model type it aliases. visit resolves the typedef through
 * the project index, including its dependencies and dependents, to the aliased type, then peels
 * one qualifier level and one pointer level. Named types are routed through addType and
 * addTypeDefToModel, built-in types through addBasicType, and anything else to the unknown class.
 * Most routes end in decorate, which reads the typeDef field set by visit and the file and
 * container bound by instance, so instance must be called before the walk.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.ModelElement;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.TypeContainer;
import com.allenex.memoria.core.TypedefDecorator;
import com.allenex.memoria.core.Union;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateInstance;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IEnumeration;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IStructureDeclaration;
import org.eclipse.cdt.core.model.IStructureTemplateDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITypeDef;
import org.eclipse.core.runtime.CoreException;

public class TypeDefVisitor
	implements ICElementVisitor
{
	/**
	 * Single shared visitor: file and typeContainer are overwritten on every instance call.
	 */
	private static TypeDefVisitor instance = null;
	/**
	 * Set at the start of each typedef visit. decorate and the anonymous-struct naming read it, so
	 * they only make sense during visit.
	 */
	private ITypeDef typeDef;
	private File file;
	private TypeContainer typeContainer;

	private TypeDefVisitor() 	{}

	/**
	 * Acts only on C_TYPEDEF elements; returning false keeps the CDT walk out of children. Errors
	 * are logged, or printed for DOMException, and the read lock is released in finally only when
	 * it was taken, so the walk continues after a failure.
	 */
	public boolean visit(ICElement element) throws CoreException
	{
		com.allenex.memoria.core.Type memoriaType = null;
		IIndex index = null;
		boolean locked = false;

		try {
			switch(element.getElementType()) {
				// typedef
				case ICElement.C_TYPEDEF:
				{
					typeDef = (ITypeDef)element;

					ICProject cProject = typeDef.getCProject();
					// The index covers this project plus the projects it depends on and those
					// depending on it, so aliased types declared in those projects can be
					// resolved.
					index = CCorePlugin.getIndexManager().getIndex(cProject, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);

					index.acquireReadLock();
					locked = true;
					IIndexBinding binding = CDTIndexUI.elementToBinding(index, element);

					// A binding that is not an ITypedef is left alone and nothing is added to the
					// model.
					if (binding instanceof ITypedef){
						IType type =  ((ITypedef)binding).getType();
						// One outer const/volatile is stripped, so typedef Foo* const P continues
						// as the pointer Foo*.
						if (type instanceof IQualifierType){
							type = ((IQualifierType)type).getType();
						}

						if (type instanceof IBinding){
							memoriaType = addType(index, cProject, type);
							setIcon(element, memoriaType);
						}
						else if (type instanceof IBasicType){
							memoriaType = addBasicType(type);
							setIcon(element, memoriaType);
						}
						else if (type instanceof IPointerType){
							IType subType = ((IPointerType)type).getType();

							if (subType instanceof IBinding){
								memoriaType = addType(index, cProject, subType);
								setIcon(element, memoriaType);
							}
							else if (subType instanceof IBasicType){
								memoriaType = addBasicType(subType);
								setIcon(element, memoriaType);
							}
							else if (subType instanceof IQualifierType){
								IType qualifiedType = ((IQualifierType)subType).getType();
								if (qualifiedType instanceof IBinding){
									memoriaType = addType(index, cProject, qualifiedType);
									setIcon(element, memoriaType);
								}
								else if (qualifiedType instanceof IBasicType){
									memoriaType = addBasicType(qualifiedType);
									setIcon(element, memoriaType);
								}
							}
							else {
								memoriaType = decorate(com.allenex.memoria.core.Class.getUnknownClass());
								setIcon(element, memoriaType);
							}
						}
						else {
							memoriaType = decorate(com.allenex.memoria.core.Class.getUnknownClass());
							setIcon(element, memoriaType);
						}
					}
					break;
				}
			}
		}
		catch(DOMException e) {
			e.printStackTrace();
		}
		catch(CoreException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(InterruptedException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(Exception e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		finally {
			if (locked){
				index.releaseReadLock();
			}
		}

		return false;
	}
	
	/**
	 * Registers the typedef element's icon and stores its id on the resolved type when that type
	 * is a ModelElement; a null type gets nothing.
	 */
	private void setIcon(ICElement cElement, com.allenex.memoria.core.Type type)
	{
		int id = IconRepository.getInstance().repository.putIcon(cElement);
		if(type instanceof ModelElement) {
			((ModelElement)type).setIconID(id);
		}
		
	}

	/**
	 * Wraps TypeExtractor's model type for a built-in C type in the typedef decorator.
	 */
	private com.allenex.memoria.core.Type addBasicType(IType type) throws DOMException
	{
		return decorate(TypeExtractor.createResult((IBasicType)type));
	}

	/**
	 * Collects index names for a named type, preferring definitions over declarations. For a
	 * template instance such as Foo<int>, those names are replaced by the template definition's,
	 * so the typedef points at the template's element rather than at the instance.
	 */
	private com.allenex.memoria.core.Type addType(IIndex index, ICProject cProject, IType type) throws CoreException {

		IIndexName[] names = index.findDefinitions((IBinding)type);

		if (names.length == 0){
			names = index.findDeclarations((IBinding)type);
		}

		if (type instanceof ICPPTemplateInstance){
			ICPPTemplateDefinition definition = ((ICPPTemplateInstance)type).getTemplateDefinition();
			names = index.findDefinitions(definition);
			if (names.length == 0){
				names = index.findDeclarations(definition);
			}
			return addTypeDefToModel(index, names, cProject);
		}

		return addTypeDefToModel(index, names, cProject);
	}

	/**
	 * Maps the first index name to a model type. The element at that name's offset in its
	 * translation unit is looked up in the repository and, if missing, created by kind: structure,
	 * typedef or enumeration. The found or created type is decorated. With no names, or after a
	 * CoreException, the decorated unknown class is returned. When no translation unit, element or
	 * type turns up, the result is null and no decorator is made.
	 */
	private com.allenex.memoria.core.Type addTypeDefToModel(IIndex index, IIndexName[] names, ICProject cProject)
	{
		if (names.length >= 1){
			try {
				com.allenex.memoria.core.Type result = null;
				
				if (names.length > 1){
					ParseLogger.getParseLogger().warn("More than 1 declaration found for the typedef type- using the first one found", new Object[0]);
				}

				IIndexName indexName = names[0];
				IIndexFile indexFile = indexName.getFile();

				ITranslationUnit tu = CoreModelUtil.findTranslationUnitForLocation(indexFile.getLocation(), cProject);
				if(tu != null) {
					ICElement el = tu.getElementAtOffset(indexName.getFileLocation().getNodeOffset());
					if(el != null) {
						ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(el));
						if((null != foundType) && (foundType  instanceof com.allenex.memoria.core.Type)) {
							result = foundType;
						}
						else {
							if(el instanceof IStructureDeclaration) {
								IStructureDeclaration declare = (IStructureDeclaration)el;
								result = createType(declare);
							}
							else if(el instanceof ITypeDef) {
								result = createType((ITypeDef)el);
							}
							else if(el instanceof IEnumeration) {
								result = createType((IEnumeration)el);
							}
						}
					}
				}
				else {
					ParseLogger.getParseLogger().warn("findTranslationUnitForLocation returned null for "+indexFile.getLocation().getFullPath(), new Object[0]);
				}

				if(null != result) {
					result = decorate(result);
				}
				
				return result;
			}
			catch (CoreException e) {
				ParseLogger.getParseLogger().log(getClass().getName(), e);
			}
		}
	
		return decorate(com.allenex.memoria.core.Class.getUnknownClass());
	}
	
	/**
	 * Creates nothing: a typedef aliasing another typedef reuses that typedef's registered entry,
	 * and gets null when there is none yet.
	 */
	private com.allenex.memoria.core.Type createType(ITypeDef typedef)
	{
		ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(typedef));
		return foundType;
	}
	
	/**
	 * Enumerations are modelled as a plain Class, registered under the enumeration's handle.
	 */
	private com.allenex.memoria.core.Type createType(IEnumeration enumerator) throws CModelException
	{
		com.allenex.memoria.core.Type memoriaType = null;

		memoriaType = new com.allenex.memoria.core.Class(enumerator.getElementName());
		DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(enumerator), memoriaType);
		
		return memoriaType;
	}
	
	/**
	 * Union is checked before template, so a union template becomes a Union. An anonymous struct
	 * takes the current typedef's name, so typedef struct { int x; } Point; yields Class Point.
	 * The new type is registered under the structure's handle.
	 */
	private com.allenex.memoria.core.Type createType(IStructureDeclaration structure) throws CModelException
	{
		com.allenex.memoria.core.Type memoriaType = null;
		
		if (structure.isUnion()){
			memoriaType = new Union(structure.getElementName());
		}
		else if(structure instanceof IStructureTemplateDeclaration) {
			memoriaType = new GenericClass(structure.getElementName());
		}
		else {
			if(structure.getElementName().length() == 0) {
				memoriaType = new com.allenex.memoria.core.Class(typeDef.getElementName());
			}
			else {
				memoriaType = new com.allenex.memoria.core.Class(structure.getElementName());
			}
		}
		DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(structure), memoriaType);
		
		return (DataAbstraction)memoriaType;
	}

	/**
	 * Finds or creates the TypedefDecorator stored under the current typedef's handle and sets
	 * what it decorates. It then sets the decorator's icon, adds it to the container and gives it
	 * the typedef's location, file and statute 1. Its scope is the File, even though it is listed
	 * in typeContainer.
	 */
	private com.allenex.memoria.core.Type decorate(com.allenex.memoria.core.Type type)
	{
		ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(typeDef));
		if(null != foundType) {
			// When the resolved type is this decorator itself, as when createType(ITypeDef)
			// returns the typedef's own entry, the unknown class is used instead, so the decorator
			// never wraps itself.
			if(foundType.equals(type)) {
				com.allenex.memoria.core.Class theClass = com.allenex.memoria.core.Class.getUnknownClass();
				((TypedefDecorator)foundType).setDecoratedType(theClass);
			}
			else {
				((TypedefDecorator)foundType).setDecoratedType(type);
			}
		}
		else {
			// The object returned by addType is what gets configured and returned below.
			foundType = (ExplicitlyDefinedType)DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(typeDef), new TypedefDecorator(type,typeDef.getElementName()));
		}
		
		if(foundType instanceof ModelElement) {
			int id = IconRepository.getInstance().repository.putIcon(typeDef);
			((ModelElement)foundType).setIconID(id);
		}
	
		typeContainer.addType(foundType);
		// A typedef starting at offset 200 with length 30 spans characters 200 to 230; the name
		// range is built the same way from the identifier.
		Location location = new Location(file);
		try {
			ISourceRange range = typeDef.getSourceRange();
			location.setEndChar(range.getStartPos()+range.getLength());
			location.setStartChar(range.getStartPos());	
			foundType.setLocation(location);
			foundType.setNameRange(new NameRange(range.getIdStartPos(),range.getIdStartPos()+range.getIdLength()));
		}
		catch(CModelException e) {
			// A failed source-range lookup is logged; the decorator keeps any earlier location but
			// still gets its file, scope and statute.
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		foundType.setFile(file);
		foundType.setScope(file);
		foundType.setStatute(1);
		
		
		return foundType;
	}

	/**
	 * Creates the shared visitor once and rebinds file and container on every call; the
	 * translation unit argument is not kept.
	 */
	public static ICElementVisitor instance(File file,IASTTranslationUnit transUnit,TypeContainer container)
	{
		if(instance == null) {
			instance = new TypeDefVisitor();
		}
		
		initialize(file,transUnit,container);

		return instance;
	}

	private static void initialize(File file,IASTTranslationUnit transUnit,TypeContainer container)
	{
		instance.file = file;
		instance.typeContainer = container;
	}
}
