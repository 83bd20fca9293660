/*
 * Builds model types for C++ class, struct and union templates met while walking a translation
 * unit's C model elements. visit sends each template definition to handleDefinition and each bare
 * declaration to handleDeclaration. handleDeclaration asks the CDT index for a definition
 * elsewhere and falls back to handleStructureDeclaration when there is none. Types are looked up
 * in the shared model repository by handle identifier and reused when present, otherwise built by
 * createType. One shared instance holds the current File and TypeContainer, so instance must be
 * called for each file before its elements are visited; each located type is attached to that
 * container.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.cdt.CDTIndexUI;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypeContainer;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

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
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.IStructure;
import org.eclipse.cdt.core.model.IStructureTemplate;
import org.eclipse.cdt.core.model.IStructureTemplateDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;

public class TemplateVisitor implements ICElementVisitor
{
	/**
	 * Created lazily by instance and reused for every file; only theFile and typeContainer change
	 * between files.
	 */
	private static TemplateVisitor instance;

	private TemplateVisitor()
	{
	}

	/**
	 * Returning false tells the C model traversal not to descend into the visited element's
	 * children. The handlers' return values are dropped here; their work is what they write to the
	 * repository and the container.
	 */
	public boolean visit(ICElement element)
	{
		try
		{
			// template element types (class, struct, union templates and their declarations)
			if(
				(element.getElementType() == ICElement.C_TEMPLATE_CLASS)  ||
				(element.getElementType() == ICElement.C_TEMPLATE_CLASS_DECLARATION)  ||
				(element.getElementType() == ICElement.C_TEMPLATE_STRUCT)  ||
				(element.getElementType() == ICElement.C_TEMPLATE_STRUCT_DECLARATION)  ||
				(element.getElementType() == ICElement.C_TEMPLATE_UNION)  ||
				(element.getElementType() == ICElement.C_TEMPLATE_UNION_DECLARATION)
			)
			{
				// All six element kinds tested above are template forms, so this cast holds. An
				// IStructureTemplate is a definition; anything else is a declaration only.
				IStructureTemplateDeclaration structureTemplateDeclaration =
					(IStructureTemplateDeclaration) element;

				if(structureTemplateDeclaration instanceof IStructureTemplate)
				{
					handleDefinition((IStructureTemplate)structureTemplateDeclaration);
				}
				else
				{
					handleDeclaration(structureTemplateDeclaration);
				}
			}

		}
		catch(CoreException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(Throwable e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		return false;
	}

	/**
	 * Reuses a GenericClass already stored under the definition's handle identifier, or builds a
	 * fresh one, then fills in supertypes, location, name range, file and scope. When the C model
	 * throws, it logs the error and returns null.
	 */
	private DataAbstraction handleDefinition(IStructureTemplate structureDeclaration)
	{
		try
		{
			GenericClass genericClass;
			
			Type foundType = DefaultModelRepository.getModelRepository().findType(
							TypeExtractor.getHandleIdentifier(structureDeclaration));
			
			// A repository entry of another kind under the same handle is not reused; a new
			// GenericClass is built and passed to addType below.
			if(foundType != null && foundType instanceof GenericClass)
			{
				genericClass = (GenericClass)foundType;
			}
			else
			{
				genericClass = createType(structureDeclaration);
			}

			// Set the supertypes
   			try
   			{
   	   			// This inner catch keeps a failed supertype lookup from stopping the registration
   	   			// and placement of the class.
   	   			new SuperTypeFinder().findSuperTypes(genericClass, structureDeclaration);
   			} 
			catch(CoreException e)
			{
				ParseLogger.getParseLogger().log(getClass().getName(), e);
			}

			DefaultModelRepository.getModelRepository().addType(
					TypeExtractor.getHandleIdentifier(structureDeclaration), genericClass);

			genericClass.setStatute(1);
		
			Location location = new Location(theFile);
			ISourceRange sourceRange = structureDeclaration.getSourceRange();
			// The end is start plus length: a template spanning 45 characters from offset 120 gets
			// start 120 and end 165.
			location.setEndChar(sourceRange.getStartPos()+sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			genericClass.setLocation(location);
			
			// The range covers just the identifier: a name at offset 126 that is 6 characters long
			// gives 126 to 132.
			genericClass.setNameRange(new NameRange(sourceRange.getIdStartPos(), 
							sourceRange.getIdStartPos()+sourceRange.getIdLength()));
			genericClass.setFile(theFile);
			genericClass.setScope(typeContainer);
			
			typeContainer.addType(genericClass);
			
			return genericClass;
		}
		catch(CModelException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(CoreException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		return null;
	}

	/**
	 * Names the class after the element and adds one TemplateParameterType per parameter string,
	 * in the order returned. An empty array gives a class with no parameters. The class is not
	 * registered here; callers do that.
	 */
	private GenericClass createType(IStructureTemplateDeclaration structureDeclaration)
		throws CModelException
	{
		GenericClass genericClass = new GenericClass(structureDeclaration.getElementName());
		String[] templateParameterTypes =
			structureDeclaration.getTemplateParameterTypes();
		for(String name: templateParameterTypes)
		{
			genericClass.addTemplateParameters(new TemplateParameterType(name));
		}
		return genericClass;
	}
	
	/**
	 * Resolves a template declaration to its definition through the CDT index. With no definition,
	 * the declaration itself goes to handleStructureDeclaration. Otherwise the first definition's
	 * file is mapped to a translation unit of the declaration's project, and the C model element
	 * at the name's offset is used. Returns null when that element is missing or not a structure,
	 * after a logged failure, or when interrupted.
	 */
	private DataAbstraction handleDeclaration(IStructureTemplateDeclaration structureTemplateDeclaration)
		throws CModelException
	{
		try
		{
			// The index spans every C project in the workspace model, so a definition in another
			// project can be found.
			ICProject[] scope = CoreModel.getDefault().getCModel().getCProjects();
			IIndex index = CCorePlugin.getIndexManager().getIndex(scope);
			// Records whether the read lock was taken, so the finally block releases only a lock
			// that is actually held.
			boolean locked = false;
			IIndexBinding binding = CDTIndexUI.elementToBinding(index, structureTemplateDeclaration);
			try
			{
				index.acquireReadLock();
				locked = true;
				// The flags accept definitions only and let a name match across the C and C++
				// boundary.
				IIndexName[] foundDefinitions = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
				if(foundDefinitions.length == 0)
				{
					return handleStructureDeclaration(structureTemplateDeclaration);					
				}
				// Several definitions only cause a warning; the first one is used just as a single
				// one would be.
				if(foundDefinitions.length > 1)
				{
					ParseLogger.getParseLogger().log(Level.WARNING,
						"Multiple definitions found for "+
						structureTemplateDeclaration.getElementName()
						);
				}
				IIndexName indexName = foundDefinitions[0];
				IIndexFile file = indexName.getFile();
				ITranslationUnit translationUnit = 
					CoreModelUtil.findTranslationUnitForLocation(
						file.getLocation(),
						structureTemplateDeclaration.getCProject());
				if(translationUnit != null)
				{                        
					// The name's node offset lies inside the definition, so the element found
					// there is the structure that declares it.
					ICElement elementAtOffset = translationUnit.getElementAtOffset(
						indexName.getFileLocation().getNodeOffset());
					if(elementAtOffset instanceof IStructure)
					{

						// A plain IStructure at the offset can still match a repository entry, but
						// a new type is built only when it is a template declaration.
						IStructureTemplateDeclaration strDecl = elementAtOffset instanceof IStructureTemplateDeclaration
								? (IStructureTemplateDeclaration) elementAtOffset : null;
				        Type foundType = 
				        	DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(elementAtOffset));

				        // An existing DataAbstraction is returned as it is, with its location and
				        // scope left unchanged.
				        if(foundType != null && foundType instanceof DataAbstraction)
				        {
				        	return (DataAbstraction)foundType;
				        }
				        else if(strDecl != null)
				        {
				        	return createType(strDecl);
				        }
					}
				}
				else
				{
					ParseLogger.getParseLogger().log(Level.WARNING,
						"findTranslationUnitForLocation returned null for "+
						file.getLocation().getFullPath());
				}
			}
			catch(InterruptedException e)
			{
				ParseLogger.getParseLogger().log(getClass().getName(), e);
			}
			finally
			{
				if(locked)
				{
					index.releaseReadLock();
				}
			}
		}
		catch(CModelException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(CoreException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		return null;
	}


	/**
	 * Used when no definition exists. It reuses or builds the type, copies the static flag onto a
	 * GenericClass, and records the declaration's own source range, file and container.
	 */
	private DataAbstraction handleStructureDeclaration(
		IStructureTemplateDeclaration structureTemplateDeclaration)
	{
		DataAbstraction dataAbstraction;
		
		try
		{
	        Type foundType = DefaultModelRepository.getModelRepository().findType(
	        		TypeExtractor.getHandleIdentifier(structureTemplateDeclaration));
	        
	        if(foundType != null && foundType instanceof DataAbstraction)
	        {
	        	dataAbstraction = (DataAbstraction)foundType;
	        }
	        else
	        {
	        	dataAbstraction = createType(structureTemplateDeclaration);

	        }
	        if(dataAbstraction instanceof GenericClass)
	        {
	        	GenericClass theClass = (GenericClass) dataAbstraction;
	        	if(structureTemplateDeclaration.isStatic())
	        	{
	        		theClass.setStatic();
	        	}
	        }
       	
			// A declaration whose structure is not known gets statute 2; a known one gets 1, the
			// same value handleDefinition sets.
			if(!structureTemplateDeclaration.isStructureKnown())
			{
				dataAbstraction.setStatute(2);
			} 
			else
			{
				dataAbstraction.setStatute(1);
			}

			Location location = new Location(theFile);
			ISourceRange sourceRange = structureTemplateDeclaration.getSourceRange();
			location.setEndChar(sourceRange.getStartPos()+sourceRange.getLength());
			location.setStartChar(sourceRange.getStartPos());
			dataAbstraction.setLocation(location);
			
			dataAbstraction.setNameRange(new NameRange(sourceRange.getIdStartPos(), 
							sourceRange.getIdStartPos()+sourceRange.getIdLength()));
			dataAbstraction.setFile(theFile);
			dataAbstraction.setScope(typeContainer);
			typeContainer.addType(dataAbstraction);
			
			return dataAbstraction;
		}
		catch(CModelException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(CoreException e)
		{
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		return null;
	}
	/**
	 * Set by initialize for the file being visited; every Location and setFile call in this class
	 * uses it.
	 */
	private File theFile;
	/**
	 * Receives each type placed by handleDefinition and handleStructureDeclaration, and becomes
	 * their scope.
	 */
	private TypeContainer typeContainer;

	/**
	 * Creates the shared visitor on first use and rebinds it to the given file and container on
	 * every call.
	 */
	public static ICElementVisitor instance(File theFile, IASTTranslationUnit astTranslationUnit,
			TypeContainer typeContainer)
	{
		if(instance == null)
		{
			instance = new TemplateVisitor();
		}
		initialize(theFile, astTranslationUnit, typeContainer);
		return instance;
	}

	private static void initialize(File theFile, IASTTranslationUnit astTranslationUnit,
			TypeContainer typeContainer)
	{
		instance.theFile = theFile;
		instance.typeContainer = typeContainer;
	}
}
