/*
 * Turns active C++ class, struct and union templates met during a CDT element walk into
 * GenericClass entries in the model repository. Definitions go through handleDefinition. Bare
 * declarations are resolved through the CDT index to their definition, or modelled from the
 * declaration itself when no definition is indexed. Types built from a definition or an unresolved
 * declaration get a location, name range, file, scope and icon, and are added to the current type
 * container. One shared instance is rebound to a file and container by instance before each walk,
 * so visit relies on that call having been made first.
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
import com.allenex.memoria.core.NameRange;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.memoria.core.TypeContainer;
import com.allenex.memoria.importer.cdt.CDTIndexUI;
import com.allenex.memoria.importer.cdt.TypeExtractor;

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

public class TemplateVisitor
	implements ICElementVisitor
{
	/**
	 * Single shared visitor: theFile and typeContainer are overwritten by every instance call, so
	 * two walks must not run through it at the same time.
	 */
	private static TemplateVisitor instance = null;
	private File theFile;
	private TypeContainer typeContainer;

	private TemplateVisitor()
	{
	}

	/**
	 * Handles only the six template element kinds and ignores all others; templates in inactive
	 * code are skipped. Returning false tells the CDT traversal not to descend into the element's
	 * children.
	 */
	public boolean visit(ICElement element)
	{
		try {
			// structure template element kinds
			switch(element.getElementType()) {
				case ICElement.C_TEMPLATE_CLASS:
				case ICElement.C_TEMPLATE_CLASS_DECLARATION:
				case ICElement.C_TEMPLATE_STRUCT:
				case ICElement.C_TEMPLATE_STRUCT_DECLARATION:
				case ICElement.C_TEMPLATE_UNION:
				case ICElement.C_TEMPLATE_UNION_DECLARATION:

				IStructureTemplateDeclaration template = (IStructureTemplateDeclaration)element;

				if(template.isActive()) {
					// Only a full definition is an IStructureTemplate; a forward declaration such
					// as template<class T> class A; takes the other branch.
					if(template instanceof IStructureTemplate) {
						handleDefinition((IStructureTemplate)template);
					}
					else {
						handleDeclaration(template);
					}
				}
				break;
			}
		}
		catch(CoreException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(Throwable t) {
			// Any failure, including runtime errors, is logged so one bad element does not stop
			// the walk.
			ParseLogger.getParseLogger().log(getClass().getName(), t);
		}

		return false;
	}

	/**
	 * Reuses a GenericClass already registered under the template's handle identifier, or builds a
	 * new one when that slot is empty or holds another kind of type. It then resolves super types,
	 * registers the class under the same key, marks it with statute 1 and places it in the file
	 * and container. Returns null when a CModelException or CoreException is logged.
	 */
	private DataAbstraction handleDefinition(IStructureTemplate template)
	{
		GenericClass gc = null;

		try {
			// Only create a Class and store it in the model repository if the class
			// does not already exist in the repository.
			ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(template));
			if((null == foundType) || !(foundType instanceof GenericClass)) { 
				gc = createType(template);
			}
			else {
				gc = (GenericClass)foundType;
			}
			
			SuperTypeFinder superTypeFinder = new SuperTypeFinder();
			superTypeFinder.findSuperTypes(gc,template);
	
			DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(template), gc);		
			gc.setStatute(1);

			// Offsets are absolute in the file: a source range starting at 120 with length 45
			// gives start 120 and end 165. The name range is built the same way from the
			// identifier's own start and length.
			Location location = new Location(theFile);
			ISourceRange range = template.getSourceRange();
			location.setEndChar(range.getStartPos()+range.getLength());
			location.setStartChar(range.getStartPos());
			gc.setLocation(location);
			gc.setNameRange(new NameRange(range.getIdStartPos(),range.getIdStartPos()+range.getIdLength()));
			gc.setFile(theFile);
			gc.setScope(typeContainer);
			typeContainer.addType(gc);
			// Set here as well as in createType, so a class reused from the repository also gets
			// the icon for this element.
			gc.setIconID(IconRepository.getInstance().repository.putIcon(template));
			return gc;
		}
		catch(CModelException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(CoreException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}

		return null;
	}
	
	/**
	 * Builds a GenericClass but does not register it. The name comes from the element, the line
	 * count from its source text, and one TemplateParameterType is added per parameter type
	 * string, in the order given.
	 */
	private GenericClass createType(IStructureTemplateDeclaration template) throws CModelException
	{
		GenericClass gc = new GenericClass(template.getElementName());
		// Splits on CRLF, CR or LF, and String.split drops trailing empty pieces, so
		// "template<class T>\nclass A {};\n" counts 2 lines, not 3.
		gc.setNumberOfLines(template.getSource().split("\r\n|\r|\n").length);
		String[] templateParameterTypes = template.getTemplateParameterTypes();
		
		for(String type : templateParameterTypes) {
			gc.addTemplateParameters(new TemplateParameterType(type));
		}
		gc.setIconID(IconRepository.getInstance().repository.putIcon(template));
		return gc;
	}
	
	/**
	 * Looks the declaration up in an index spanning every C project in the workspace and finds its
	 * definitions. With none indexed, the declaration itself is modelled. Otherwise the first
	 * definition's element is located in its translation unit; if it is a structure, its
	 * registered type is returned or a new GenericClass is built from it. Any other outcome,
	 * including an interrupted lock wait, yields null.
	 */
	private DataAbstraction handleDeclaration(IStructureTemplateDeclaration element) throws CModelException
	{  
		IIndex index = null;
		try {
			ICProject[] projects = CoreModel.getDefault().getCModel().getCProjects();
			index = CCorePlugin.getIndexManager().getIndex(projects);

			IIndexBinding binding = CDTIndexUI.elementToBinding(index, element);
			
			// Records whether the read lock was actually taken, so the finally block releases it
			// only then; acquireReadLock can throw InterruptedException before locking.
			boolean locked = false;
			try {
				index.acquireReadLock();
				locked = true;
				IIndexName[] names = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);

				if (names.length == 0){
					return handleStructureDeclaration(element);
				}
				else if (names.length > 1){
					// Several definitions only produce a warning; the first one is used.
					ParseLogger.getParseLogger().warn("Multiple definitions found for " + element.getElementName(), new Object[0]);
				}
				
				IIndexName indexName = names[0];
				IIndexFile indexFile = indexName.getFile();

				ITranslationUnit tu = CoreModelUtil.findTranslationUnitForLocation(indexFile.getLocation(), element.getCProject());

				if (tu == null){
					ParseLogger.getParseLogger().warn("findTranslationUnitForLocation returned null for " + indexFile.getLocation().getFullPath(), new Object[0]);
					return null;
				}

				// The definition's node offset selects the enclosing element in that file's
				// translation unit.
				ICElement el = tu.getElementAtOffset(indexName.getFileLocation().getNodeOffset());
				if (el instanceof IStructure){
					IStructureTemplateDeclaration declare = el instanceof IStructureTemplateDeclaration
							? (IStructureTemplateDeclaration)el : null;
					ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(el));
					// A new type is created only when the repository holds no DataAbstraction for
					// the definition and that element is a template declaration. The created type
					// is returned without being added to the repository or container here;
					// otherwise foundType is returned as is.
					if(((null == foundType) || !(foundType instanceof DataAbstraction)) && declare != null) {
						return createType(declare);
					}
					return (DataAbstraction)foundType;
				}
			}
			catch (InterruptedException e) {
				ParseLogger.getParseLogger().log(getClass().getName(), e);
			}
			finally{
				if (locked){
					index.releaseReadLock();
				}
			}
		}
		catch(CModelException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		catch(CoreException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}

		return null;
	}
	
	/**
	 * Models a template declaration whose definition is not in the index. It reuses or creates the
	 * type and copies the static flag onto a GenericClass. It sets statute 2 when CDT does not
	 * know the structure's body and 1 when it does, then places the type in the file and container
	 * as handleDefinition does.
	 */
	private DataAbstraction handleStructureDeclaration(IStructureTemplateDeclaration element) 
	{
		DataAbstraction abstraction = null;
		try {
			ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(TypeExtractor.getHandleIdentifier(element));
			if((null == foundType) || !(foundType instanceof DataAbstraction)) {
				abstraction = createType(element);
			}
			else {
				abstraction = (DataAbstraction)foundType;
			}
			
			if(abstraction instanceof GenericClass) {
				GenericClass aGenericClass = (GenericClass)abstraction;
				if(element.isStatic()) {
					aGenericClass.setStatic();
				}
			}
				
			if(!element.isStructureKnown()) {
				abstraction.setStatute(2);
			}
			else {
				abstraction.setStatute(1);
			}
			Location location = new Location(theFile);
			ISourceRange range = element.getSourceRange();
			location.setEndChar(range.getStartPos()+range.getLength());
			location.setStartChar(range.getStartPos());	
			abstraction.setLocation(location);
			abstraction.setNameRange(new NameRange(range.getIdStartPos(),range.getIdStartPos()+range.getIdLength()));
			abstraction.setFile(theFile);
			abstraction.setScope(typeContainer);
			
			typeContainer.addType(abstraction);
			
			abstraction.setIconID(IconRepository.getInstance().repository.putIcon(element));
			return abstraction;
		}
		catch(CModelException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}

		return null;
	}

	/**
	 * Creates the shared visitor on first use and rebinds it to the given file and container on
	 * every call; the translation unit argument is not stored.
	 */
	public static ICElementVisitor instance(File file,IASTTranslationUnit transUnit,TypeContainer container)
	{
		if(instance == null) {
			instance = new TemplateVisitor();
		}
		
		initialize(file,transUnit,container);

		return instance;
	}

	private static void initialize(File theFile,IASTTranslationUnit transUnit,TypeContainer typeContainer)
	{
		instance.theFile = theFile;
		instance.typeContainer = typeContainer;
	}
}
