/*
 * Walks the AST names of one translation unit and records two things on the current model file.
 * Files that declare or define each resolved binding become used includes. Each template-id that
 * names a known class template gets a template instance holding its type arguments. A template
 * name is looked up in the index by taking its first declaration, or its first definition when
 * there are none; the model element at that offset is then used to reuse or register a generic
 * class in the repository. Only one instance exists, and instance must be called before each
 * traversal, because visit relies on the project, index and file it sets.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.TemplateInstance;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import java.util.logging.Level;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateId;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IStructureTemplateDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class TemplateInstanceVisitor extends ASTVisitor {
	private ICProject project;
	private IIndex index;
	private static TemplateInstanceVisitor instance;
	private File file;

	private TemplateInstanceVisitor() {
		// super(true) turns on visiting of the node kinds. The lines below also bring in ambiguous
		// nodes, implicit names and their alternates, and inactive code, so names in those places
		// are examined as well.
		super(true);
		shouldVisitAmbiguousNodes = true;
		shouldVisitImplicitNameAlternates = true;
		shouldVisitImplicitNames = true;
		includeInactiveNodes = true;
	}
	
	@Override
	public int visit(IASTName name) {

		// Only names in the unit's own file count, not names from headers it includes. A problem
		// binding has no single target, so each of its candidates is used to record includes.
		if (name.isPartOfTranslationUnitFile()) {
			try {
				IBinding binding = name.resolveBinding();
				if (binding instanceof IProblemBinding) {
					IProblemBinding problemBinding = (IProblemBinding) binding;
					for (IBinding candidate : problemBinding.getCandidateBindings()) {
						addUsedIncludeFile(candidate);
					}
				} else {
					addUsedIncludeFile(binding);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// For a template-id, its template name is resolved to a generic class. When that gives
		// null, no instance is made and the arguments are not looked at.
		if (name instanceof ICPPASTTemplateId) {
			if (name.isPartOfTranslationUnitFile()) {
				ICPPASTTemplateId templateName = (ICPPASTTemplateId) name;

				IASTNode[] templateArguments = templateName.getTemplateArguments();
				IASTName templateFrom = templateName.getTemplateName();

				GenericClass templateFor = findGenericClass(templateFrom);
				
				if(templateFor!=null){
					// The instance is named by the raw source text of the whole template-id. Only
					// type arguments are converted and added in order; non-type arguments such as
					// constant expressions are skipped.
					TemplateInstance templateInstance = new TemplateInstance(templateFor, templateName.getRawSignature()); 
					templateInstance.setEntityType(EntityTypeManager.getEntityTypeForName("entity")); 
					for (IASTNode iastNode : templateArguments) {
						if (iastNode instanceof IASTTypeId) {
							IASTTypeId id = (IASTTypeId) iastNode;
							Type extractType = TypeExtractor.extractType(project, id.getDeclSpecifier());
							templateInstance.addTypeInstantiation(extractType);
						}
					}
					templateFor.addTemplateInstance(templateInstance);
				}

			}
		}
		// Processing continues into child nodes, so names nested in this template-id, including
		// those in its arguments, are visited too.
		return super.visit(name);
	}

	private void addUsedIncludeFile(IBinding binding) {
		try {
			// The AST binding is adapted to the index set by instance. Every declaration and
			// definition name is then collected, across C and C++ boundaries.
			IIndexBinding iIndexBinding = index.adaptBinding(binding);
			
			IIndexName[] names = index.findNames(iIndexBinding, IIndex.FIND_DECLARATIONS_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
			checkIndexNames(names);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param names
	 * @throws CoreException
	 * @throws CModelException
	 */
	private void checkIndexNames(IIndexName[] names) throws CoreException,
			CModelException {
		// Each name's index file is mapped to a translation unit of the project. A name whose file
		// matches no unit is ignored.
		for (IIndexName indexName : names) {
			IIndexFile indexfile = indexName.getFile();
			ITranslationUnit findTranslationUnitForLocation = CoreModelUtil
					.findTranslationUnitForLocation(indexfile.getLocation(), project);
			if(findTranslationUnitForLocation != null) {
				File useFile = DefaultModelRepository.getModelRepository().findFile(
						TypeExtractor.getHandleIdentifier(findTranslationUnitForLocation));
				// When the repository has no file for this unit's handle, one is registered under
				// that same handle, using the project-relative portable path and the unit's
				// element name. Later lookups of the unit then find it.
				if(useFile == null) {
					IResource resource = findTranslationUnitForLocation.getResource();
					if (resource != null) {
						IPath path = resource.getProjectRelativePath();
						if (path != null) {
							String pathPortableString = path.toPortableString();
							if (pathPortableString != null){
								useFile = DefaultModelRepository.getModelRepository().addFile(
										TypeExtractor.getHandleIdentifier(findTranslationUnitForLocation),
											new File(pathPortableString,findTranslationUnitForLocation.getElementName())); 
							}
						}
					}
				}
				
				// A file is never recorded as its own used include, nor a file without a resource.
				if (useFile != null && !file.equals(useFile)) {
					file.addUsedInclude(useFile);
				}
			}
		}
	}

	/**
	 * Any result that is not generic, including the unknown class returned on failure, becomes
	 * null, so the caller creates no instance.
	 */
	private GenericClass findGenericClass(IASTName name) {
		Type type = createResult(name);
		if(type instanceof GenericClass) {
			return (GenericClass) type; 
		}
		return null;
	}
	
	/**
	 * Resolves a template name to a model type through the index, using its own index over the
	 * project and its dependencies and dependents rather than the field. The element at the chosen
	 * name's offset must be a class template. A type already registered under that template's
	 * handle is returned as it is; otherwise a new generic class with its parameters is added.
	 */
	private Type createResult(IASTName name) {
		IIndex index = null;
		boolean locked = false;
		try {
			// The index is opened on every call; the read lock is released in finally only when it
			// was taken.
			index = CCorePlugin.getIndexManager().getIndex(project, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			
			// we lock the index to ensure consistency
			index.acquireReadLock();
			locked = true;

			// we need to resolve the binding before searching in the index
			IIndexBinding iIndexBinding = index.findBinding(name);

			IIndexName[] findDeclarations = index.findNames(iIndexBinding, IIndex.FIND_DECLARATIONS);

			// With several declarations only the first is used; the warning about this is logged
			// after the branch and only when no type was returned.
			if (findDeclarations.length >= 1) {
				IIndexName indexName = findDeclarations[0];
				IIndexFile indexfile = indexName.getFile();
				// we find the  translation unit given the index file:

				ITranslationUnit findTranslationUnitForLocation = CoreModelUtil
						.findTranslationUnitForLocation(indexfile.getLocation(), project);

				if (findTranslationUnitForLocation != null) {
					ICElement element = findTranslationUnitForLocation
							.getElementAtOffset(indexName.getFileLocation().getNodeOffset());
					// Any other kind of element, or null, only logs its class, and the method
					// falls through to the unknown class.
					if (element instanceof IStructureTemplateDeclaration) {
						IStructureTemplateDeclaration template = (IStructureTemplateDeclaration) element;
						Type foundType = DefaultModelRepository.getModelRepository().findType(
								TypeExtractor.getHandleIdentifier(template));

						if(foundType!=null) {
							return foundType; 
						}

						GenericClass type = new GenericClass(template.getElementName());
						
						String[] templateParameterTypes = template.getTemplateParameterTypes();
						// Each parameter type string becomes one template parameter, in array
						// order; a template with two parameters gets two entries.
						for (String string : templateParameterTypes) {
							type.addTemplateParameters(new TemplateParameterType(string)); 
						}

						return DefaultModelRepository.getModelRepository()
							.addType(TypeExtractor.getHandleIdentifier(template), type);
					} else {
						ParseLogger.getParseLogger().log(Level.WARNING, "element class " + (element == null ? null : element.getClass()));
					}
				} else {
					ParseLogger.getParseLogger().log(Level.WARNING,
							"findTranslationUnitForLocation returned null for "
									+ indexfile.getLocation().getFullPath());
				}
			} else {
				// Definitions are consulted only when the index found no declaration at all.
				IIndexName[] findDefinitions = index.findNames(iIndexBinding, IIndex.FIND_DEFINITIONS);

				if (findDefinitions.length >= 1) {
					IIndexName indexName = findDefinitions[0];
					IIndexFile indexfile = indexName.getFile();
					// we find the  translation unit given the index file:

					ITranslationUnit findTranslationUnitForLocation = CoreModelUtil
							.findTranslationUnitForLocation(indexfile.getLocation(), project);

					if (findTranslationUnitForLocation != null) {
						ICElement element = findTranslationUnitForLocation
								.getElementAtOffset(indexName.getFileLocation().getNodeOffset());
						if (element != null) {
							if (element instanceof IStructureTemplateDeclaration) {
								IStructureTemplateDeclaration template = (IStructureTemplateDeclaration) element;
								Type foundType = DefaultModelRepository.getModelRepository().findType(
										TypeExtractor.getHandleIdentifier(template));
								if(foundType!=null) {
									return foundType; 
								}

								GenericClass type = new GenericClass(template.getElementName());
								
								String[] templateParameterTypes = template.getTemplateParameterTypes();
								for (String string : templateParameterTypes) {
									type.addTemplateParameters(new TemplateParameterType(string)); 
								}

								return DefaultModelRepository.getModelRepository()
									.addType(TypeExtractor.getHandleIdentifier(template), type);
							} else {
								ParseLogger.getParseLogger().log(Level.WARNING,
										"element class " + element.getClass());
							}
						} else {
							ParseLogger.getParseLogger().log(Level.WARNING,
									"Declaration " + indexName + " not found in file "
											+ findTranslationUnitForLocation.getLocation());
						}
					} else {
						ParseLogger.getParseLogger().log(Level.WARNING,
								"findTranslationUnitForLocation returned null for "
										+ indexfile.getLocation().getFullPath());
					}
				}
				
				// These warnings are reached only when this branch returned no type, so a found
				// and converted definition skips them.
				if(findDefinitions.length > 1) {
					ParseLogger.getParseLogger().log(Level.WARNING, "WARNING more than 1 definition found for function return type - returning the first one found");
				}
				ParseLogger.getParseLogger()
					.log(Level.WARNING, "WARNING no definition found for function return type");
			}
			if(findDeclarations.length > 1) {
				ParseLogger.getParseLogger()
					.log(Level.WARNING, "WARNING more than 1 declaration found for function return type - returning the first one found");
			}
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} catch (InterruptedException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		} finally {
			if (locked) {
				index.releaseReadLock();
			}
		}

		// Every path that returned no type ends here. The unknown class is registered under a null
		// handle and returned, and findGenericClass then rejects it.
		return DefaultModelRepository.getModelRepository().addType(null,  Class.getUnknownClass());
	}
	

	/**
	 * Creates the shared visitor lazily and rebinds its project, index and file on every call. A
	 * visitor handed out earlier therefore now works on the newest file.
	 */
	public static ASTVisitor instance(ICProject project, IIndex index, File file) {
		if(instance==null){
			instance = new TemplateInstanceVisitor(); 			
		}
		initialize(project, index, file);
		
		return instance;
	}
	
	private static void initialize(ICProject project, IIndex index, File file) {
		instance.project = project; 
		instance.index = index; 
		instance.file = file; 		
	}
}
