/*
 * Turns each C typedef in the C model into a TypedefDecorator in the shared model repository,
 * wrapping the type the typedef aliases. visit resolves the alias through the CDT index under a
 * read lock, and addBasicType, or addType with addTypeDefToModel, maps it to a model type.
 * Repository entries are reused by handle identifier; a class, union, generic class or enum class
 * is created when none exists. decorate then creates or updates the typedef's own decorator, gives
 * it an icon, location, file and scope, and adds it to the current container. The typedef being
 * visited is kept in a field that decorate and the structure factory read, so they only work
 * during a visit; instance must be called for each file first.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.ModelElement;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypeContainer;
import com.allenex.memoria.core.TypedefDecorator;
import com.allenex.memoria.core.Union;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import java.util.logging.Level;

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

public class TypeDefVisitor implements ICElementVisitor
{
	/**
	 * Created lazily and reused across files; instance rebinds its file and container each time.
	 */
	private static TypeDefVisitor instance;

	private TypeDefVisitor()
	{
	}

	/**
	 * Handles only C_TYPEDEF elements. Returning false keeps the traversal from descending into
	 * children.
	 */
	public boolean visit(ICElement element) throws CoreException
	{
		IIndex index = null;
		boolean locked = false;

		try
		{
			// typedef element
			if(element.getElementType() == ICElement.C_TYPEDEF)
			{
				// Stored in a field because decorate and createType(IStructureDeclaration) read
				// the typedef currently being processed.
				typeDef = (ITypeDef) element;
				
				ICProject cProject = typeDef.getCProject();
				// Adding dependencies and dependent projects lets the aliased type be found when
				// it is declared in another project.
				index = CCorePlugin.getIndexManager().getIndex(cProject, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
				index.acquireReadLock();
				locked = true;

				IIndexBinding typedefBinding = CDTIndexUI.elementToBinding(index,element);
				if (typedefBinding instanceof ITypedef)
                {
					ITypedef pdomTypedef = (ITypedef) typedefBinding;
					
					// get the aliased type
					IType type = pdomTypedef.getType();
					// Strips one top-level qualifier, so typedef const Foo CFoo resolves to Foo.
					if(type instanceof IQualifierType)
					{
						type = ((IQualifierType) type).getType();
					}
					
					// Source is a TypeDef of a 'something'- could be a basic type, structure
					// or a c++ construct
					Type addType;
					// The aliased type, without a top-level qualifier, is resolved in this order: a
					// named binding, a basic type, a pointer to either (possibly through one
					// qualifier), and otherwise the unknown class.
					if(type instanceof IBinding)
					{
						// For a binding, addType returns the typedef's decorator, and the icon is
						// put on it. addType returns null when no matching model element is found;
						// then the icon id is registered but stored nowhere.
						addType = addType(index, cProject, type);
						setIcon(element, addType);
					}
					else
					{
						if(type instanceof IBasicType)
						{
							Type basicType = addBasicType(type);
							setIcon(element, basicType);
						}
						else
						{
							// get the pointed-to type if it's a pointer, possibly qualified
							if(type instanceof IPointerType)
							{
								IPointerType pointerType = (IPointerType) type;
								IType realType = pointerType.getType();
								// Example: typedef const Foo* FooPtr is a pointer whose pointee is
								// a qualified Foo, so it takes the IQualifierType branch below and
								// resolves to Foo. A pointer to a pointer, as in typedef int** P,
								// falls through to the unknown class.
								if(realType instanceof IBinding)
								{
									addType = addType(index, cProject, realType);
									setIcon(element, addType);
								}
								else if(realType instanceof IBasicType)
								{
									Type basicType = addBasicType(realType);
									setIcon(element, basicType);
								}
								else if(realType instanceof IQualifierType)
								{
									IQualifierType qType = (IQualifierType) realType;
									IType qTypeType = qType.getType();
									if(qTypeType instanceof IBinding)
									{
										addType = addType(index, cProject, qTypeType);
										setIcon(element, addType);
									}
									else if(qTypeType instanceof IBasicType)
									{
										Type basicType = addBasicType(qTypeType);
										setIcon(element, basicType);
									}
								}
								else
								{
									setIcon(element, decorate(Class.getUnknownClass()));
								}
							}
							else
							{
								
								// Any other non-pointer form maps to the unknown class.
								setIcon(element, decorate(Class.getUnknownClass()));

							}
						}
					}
                }
			}
		}
		catch(DOMException e)
		{
			e.printStackTrace();
		}
		catch(CoreException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(InterruptedException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(Exception e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		finally
		{
			// index stays null until the typedef branch, and locked stays false until
			// acquireReadLock returns, so this guard prevents a null release or an unmatched one.
			if(locked)
			{
				index.releaseReadLock();
			}
		}
		return false;
	}

	/**
	 * Registers the element's icon in the IconRepository and stores the returned id on the type
	 * when it is a ModelElement. A null or non-ModelElement type gets no id.
	 */
	private void setIcon(ICElement element, Type addType)
	{
		int putIcon = IconRepository.getInstance().repository.putIcon(element);
		if(addType instanceof ModelElement)
		{
			((ModelElement)addType).setIconID(putIcon);
		}
	}

	/**
	 * The basic type yields the model type that the typedef decorates.
	 */
	private Type addBasicType(IType type) throws DOMException
	{
		// Callers pass only IBasicType values, so this cast holds. TypeExtractor maps the CDT
		// basic type to a model type, which decorate then wraps.
		IBasicType basicType = (IBasicType) type;

		com.allenex.memoria.core.Type createResult =
			TypeExtractor.createResult(basicType);
		
		return decorate(createResult);
	}

	/**
	 * Looks up the binding's definitions first and falls back to declarations, so a type known
	 * only by a forward declaration still resolves.
	 */
	private Type addType(IIndex index, ICProject cProject, IType type) throws CoreException
	{
		IBinding typeBinding = (IBinding) type;

		// Try the definitions first
		IIndexName[] findDeclarations =
			index.findDefinitions(typeBinding);
		if(findDeclarations.length == 0)
		{
			findDeclarations =
				index.findDeclarations(typeBinding);
		}

		// if the type is a template- we get the type of the template
		// class rather than the declaration of the instantiation.

		if(type instanceof ICPPTemplateInstance)
		{
			// Lookup the template Class.
			ICPPTemplateInstance icppTemplateInstance = (ICPPTemplateInstance) type;
			// For an instance such as typedef std::vector<int> IntVec, the lookup is redone on the
			// template definition and the instance's names are dropped. The typedef then refers to
			// the generic template class.
			ICPPTemplateDefinition templateDefinition = icppTemplateInstance.getTemplateDefinition();
			findDeclarations = index.findDefinitions(templateDefinition);
			if(findDeclarations.length == 0)
			{
				findDeclarations = index.findDeclarations(templateDefinition);
			}
			return addTypeDefToModel(index, findDeclarations, cProject);
			
		}
		else
		{
			return addTypeDefToModel(index, findDeclarations, cProject);
		}
	}


	/**
	 * Maps the first index name to a C model element and then to a model type, wrapped in the
	 * current typedef's decorator. An empty array, or a CoreException (including a CModelException
	 * from the factories), gives a decorator of the unknown class. A missing translation unit, a
	 * missing element, or an element of another kind returns null and creates no decorator.
	 */
	private Type addTypeDefToModel(IIndex index, IIndexName[] findDeclarations, ICProject cProject)
	{
		if(findDeclarations.length >=1)
		{
			try
			{
				Type modelType = null;
				
				// Several names only cause a warning; the first one is always used.
				if(findDeclarations.length > 1)
				{
					ParseLogger.getParseLogger().log(Level.WARNING,
						"More than 1 declaration found for the typedef type- using the first one found");
				}
				
				IIndexName indexName = findDeclarations[0];
				IIndexFile file = indexName.getFile();
				ITranslationUnit translationUnit = 
					CoreModelUtil.findTranslationUnitForLocation(
						file.getLocation(),
						cProject);
				
				if(translationUnit != null)
                {
                    // Get the element at the start offset of the found name
                    // to obtain the declared type.
                    
                    ICElement elementAtOffset = translationUnit.getElementAtOffset(
							indexName.getFileLocation().getNodeOffset());

                    if(elementAtOffset != null)
                    {
                        Type findType = DefaultModelRepository.getModelRepository().findType(
                        		TypeExtractor.getHandleIdentifier(elementAtOffset));
                        
                        // A repository entry is reused whatever its kind, including the decorator
                        // of another typedef.
                        if(findType != null)
                        {
                           	modelType = findType;

                        }
                        else
                        {
                            if(elementAtOffset instanceof IStructureDeclaration)
                            {
                            	// Each factory registers its new type under the element's handle,
                            	// so later typedefs of the same type find it in the repository.
                            	modelType = createType((IStructureDeclaration)elementAtOffset);
                            }
                            else if(elementAtOffset instanceof ITypeDef)
                            {
                            	modelType = createType((ITypeDef)elementAtOffset);
                            }
                            else if(elementAtOffset instanceof IEnumeration)
                            {
                            	modelType = createType((IEnumeration)elementAtOffset);
                            }
                        }
                    }

				}
				else
				{
                    ParseLogger.getParseLogger().log(Level.WARNING,
							"findTranslationUnitForLocation returned null for "+
                            	file.getLocation().getFullPath());
				}
				
                if(modelType != null)
    			{
                	// decorate returns the typedef's own decorator, which becomes the result in
                	// place of the aliased type.
                	modelType = decorate(modelType);
    			}
    			return modelType;
			}
			catch(CoreException e)
			{
				ParseLogger.getParseLogger().log(getClass().getName(), e);
			}
		}
        return decorate(Class.getUnknownClass());
	}

	/**
	 * Looks up the registered type of the aliased typedef, or registers its decorator.
	 */
	private Type createType(ITypeDef elementAtOffset)
	{
		com.allenex.memoria.core.Type findType =
		DefaultModelRepository.getModelRepository().findType(
				TypeExtractor.getHandleIdentifier(elementAtOffset));

		// A typedef not visited yet is registered now; its own visit sets what it decorates.
		if(findType == null)
		{
			// Example: for typedef A B where A has not been visited yet, a placeholder decorator
			// named A around the unknown class is stored under A's handle, and B then decorates
			// that placeholder.
			findType = DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(
					elementAtOffset), new TypedefDecorator(Class.getUnknownClass(), elementAtOffset.getElementName()));
		}
		return findType;
	}
	
	/**
	 * Enumerations are modelled as a Class named after the enum and registered under its handle.
	 */
	private DataAbstraction createType(IEnumeration structureDeclaration)
		throws CModelException
	{
		
		DataAbstraction dataAbstraction = new Class(structureDeclaration.getElementName());

		DefaultModelRepository.getModelRepository().addType(
					TypeExtractor.getHandleIdentifier(structureDeclaration), dataAbstraction);
		
		return dataAbstraction;

	}

	/**
	 * Picks the model kind from the declaration (union, then template, then plain class) and
	 * registers it under the declaration's handle.
	 */
	private DataAbstraction createType(IStructureDeclaration structureDeclaration)
		throws CModelException
	{
		com.allenex.memoria.core.Type type;
		
		if(structureDeclaration.isUnion())
		{
			type = new Union(structureDeclaration.getElementName());
		}
		else if(structureDeclaration instanceof IStructureTemplateDeclaration)
		{
			type = new GenericClass(structureDeclaration.getElementName());
		}
		else
		{
			// anonymous structures take the typedef's name
			if(structureDeclaration.getElementName().length() == 0)
			{
				// Example: typedef struct { int x; } Point has an empty structure name, so the
				// class is named Point, taken from the typeDef field.
				type = new Class(typeDef.getElementName());
			}
			else
			{
				type = new Class(structureDeclaration.getElementName());
			}
		}
		
		DefaultModelRepository.getModelRepository().addType(
				TypeExtractor.getHandleIdentifier(structureDeclaration), type);
		
		return (DataAbstraction)type;
	}
	
	/**
	 * Finds or creates the current typedef's decorator and points it at modelType. It then sets
	 * the icon, adds the decorator to the container, and sets location, name range, file, scope
	 * and statute 1.
	 */
	private Type decorate(Type modelType)
	{
		Type newTypeDef = DefaultModelRepository.getModelRepository().findType(
				TypeExtractor.getHandleIdentifier(typeDef));

		if(newTypeDef != null)
		{
			// When modelType is this typedef's own decorator, it wraps the unknown class instead,
			// so the decorator never wraps itself.
			if(newTypeDef.equals(modelType))
			{
				((TypedefDecorator)newTypeDef).setDecoratedType(Class.getUnknownClass());
			}
			else
			{
				((TypedefDecorator)newTypeDef).setDecoratedType(modelType);
			}
		}
		else
		{
			// On the first sight of this typedef, a new decorator around modelType is registered
			// under the typedef's handle.
			newTypeDef =
			DefaultModelRepository.getModelRepository().addType(
					TypeExtractor.getHandleIdentifier(typeDef),
						new TypedefDecorator(modelType,typeDef.getElementName()));
		}
		
		if(newTypeDef instanceof ModelElement)
		{
			int putIcon = IconRepository.getInstance().repository.putIcon(typeDef);
			((ModelElement)newTypeDef).setIconID(putIcon);
		}

		typeContainer.addType(newTypeDef);
		
		Location location = new Location(file);
		try
		{
			ISourceRange sourceRange = typeDef.getSourceRange();
			// The end is start plus length: a typedef at offset 200 spanning 30 characters ends at
			// 230.
			location.setEndChar(sourceRange.getStartPos()+sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			((ExplicitlyDefinedType)newTypeDef).setLocation(location);

			((ExplicitlyDefinedType)newTypeDef).setNameRange(
					new NameRange(sourceRange.getIdStartPos(),
							sourceRange.getIdStartPos()+sourceRange.getIdLength()));
		}
		catch(CModelException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		((ExplicitlyDefinedType)newTypeDef).setFile(file);
		((ExplicitlyDefinedType)newTypeDef).setScope(file);
		
		((ExplicitlyDefinedType)newTypeDef).setStatute(1);
		return newTypeDef;
	}
	/**
	 * Set at the start of each typedef visit and read by decorate and the structure factory;
	 * between visits it still holds the last typedef seen.
	 */
	private ITypeDef typeDef;
	/**
	 * Source file of the current visit, used for each decorator's location, file and scope.
	 */
	private File file;
	private TypeContainer typeContainer;

	/**
	 * Creates the shared visitor on first use and rebinds it to the given file and container on
	 * every call.
	 */
	public static ICElementVisitor instance(File file, IASTTranslationUnit astTranslationUnit,
			TypeContainer typeContainer)
	{
		if(instance == null)
		{
			instance = new TypeDefVisitor();
		}
		initialize(file, astTranslationUnit, typeContainer);
		return instance;
	}

	private static void initialize(File file, IASTTranslationUnit astTranslationUnit,
			TypeContainer typeContainer)
	{
		instance.file = file;
		instance.typeContainer = typeContainer;
	}
}
