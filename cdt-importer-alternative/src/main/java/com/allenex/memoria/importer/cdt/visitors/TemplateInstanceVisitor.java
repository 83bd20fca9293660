/*
 * Walks the AST of one translation unit to record which files it uses and which class templates it
 * instantiates. Macro expansions and each resolved name in the unit's own file are traced through
 * the index to the files declaring or defining them. Each such file is added as a used include of
 * the current model file, and is first created in the repository if it is not yet there.
 * Template-ids also become TemplateInstance objects attached to the GenericClass found or created
 * for their template name. One shared instance is reused, and instance must be called before each
 * traversal to set the project, index and target file.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.TemplateInstance;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.importer.cdt.TypeExtractor;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroExpansion;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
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
import org.eclipse.core.runtime.Path;

public class TemplateInstanceVisitor extends ASTVisitor {

	private static TemplateInstanceVisitor instance;

	private ICProject project;

	private IIndex index;

	/**
	 * Model file of the unit being walked; each used file found is added to it as an include.
	 */
	private File file;

	/**
	 * Passing true to the ASTVisitor constructor turns on the regular node kinds, and the flags
	 * add ambiguous nodes, implicit names and their alternates, and code in inactive preprocessor
	 * branches.
	 */
	private TemplateInstanceVisitor() {
		super(true);
		this.shouldVisitAmbiguousNodes = true;
		this.shouldVisitImplicitNameAlternates = true;
		this.shouldVisitImplicitNames = true;
		this.includeInactiveNodes = true;
	}

	@Override
	public int visit(IASTTranslationUnit tu) {
		// Deal with used include files due to macro expansions...
		IASTPreprocessorMacroExpansion[] macroExpansions = tu.getMacroExpansions();
		// Each macro used in the unit marks the file holding the macro's definition as used, even
		// when the unit names nothing else from that file. Definitions without a file location,
		// and files with no translation unit in the project, are skipped.
		for (IASTPreprocessorMacroExpansion macroExpansion : macroExpansions) {
			IASTName macroDefName = macroExpansion.getMacroDefinition().getName();
			IASTFileLocation fileLocation = macroDefName.getFileLocation();
			if (fileLocation != null) {
				String fileName = fileLocation.getFileName();
				if (fileLocation != null) {
					IPath fromOSString = Path.fromOSString(fileName);
					ITranslationUnit TU;
					try {
						TU = CoreModelUtil.findTranslationUnitForLocation(fromOSString, project);
						if (TU != null) {
							addUsedTranslationUnit(TU);
						} else {
							System.out.println("Translation Unit not found for path: " + fromOSString.toOSString());
						}
					} catch (CModelException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return super.visit(tu);
	}

	@Override
	public int visit(IASTName name) {

		// Only names physically in this unit's file are traced, so names inside included headers
		// add no includes.
		if (name.isPartOfTranslationUnitFile()) {
			try {
				IBinding resolvedBinding = name.resolveBinding();
				// A problem binding has no single target, so each candidate binding is traced
				// instead; exceptions are printed and the template handling below still runs.
				if (resolvedBinding instanceof IProblemBinding) {
					IProblemBinding problemBinding = (IProblemBinding) resolvedBinding;
					IBinding[] candidateBindings = problemBinding.getCandidateBindings();
					for (IBinding binding : candidateBindings) {
						addUsedIncludeFile(binding);
					}
				} else {
					addUsedIncludeFile(resolvedBinding);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only template arguments that are type-ids are converted to model types; other arguments,
		// such as expressions, are not recorded. Nothing is recorded when the template name does
		// not lead to a GenericClass.
		if (name instanceof ICPPASTTemplateId) {
			if (name.isPartOfTranslationUnitFile()) {
				ICPPASTTemplateId templateId = (ICPPASTTemplateId) name;
				IASTNode[] templateArguments = templateId.getTemplateArguments();
				GenericClass findGenericClass = findGenericClass(templateId.getTemplateName());
				if (findGenericClass != null) {
					TemplateInstance templateInstance = new TemplateInstance(findGenericClass, templateId.getRawSignature());
					templateInstance.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));
					for (IASTNode iastNode : templateArguments) {
						if (iastNode instanceof IASTTypeId) {
							IASTTypeId typeId = (IASTTypeId) iastNode;
							templateInstance.addTypeInstantiation(TypeExtractor.extractType(project, typeId
									.getDeclSpecifier()));
						}

					}
					findGenericClass.addTemplateInstance(templateInstance);
				}
			}
		}
		return super.visit(name);
	}

	private void addUsedIncludeFile(IBinding binding) {
		try {
			// Uses the index field set by instance; each declaration or definition found, across
			// language boundaries, contributes its file.
			IIndexBinding indexBinding = index.adaptBinding(binding);
			IIndexName[] findNames = index.findNames(indexBinding,
					IIndex.FIND_DECLARATIONS_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
			checkIndexNames(findNames);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	private void checkIndexNames(IIndexName[] findNames) throws CoreException, CModelException {
		for (IIndexName indexName : findNames) {
			IIndexFile file = indexName.getFile();
			IPath location = file.getLocation();
			ITranslationUnit TU = CoreModelUtil.findTranslationUnitForLocation(location, project);
			if (TU != null) {
				addUsedTranslationUnit(TU);
			}
		}
	}

	private void addUsedTranslationUnit(ITranslationUnit TU) {
		// A file already in the repository is reused by handle identifier; otherwise a new File
		// with statute 1 is built from the resource's raw location, provided both a resource and a
		// raw location exist.
		File usedFile = DefaultModelRepository.getModelRepository().findFile(TypeExtractor.getHandleIdentifier(TU));
		if (usedFile == null) {
			IResource resource = TU.getResource();
			if (resource != null) {
				addNewFile: {
					IPath rawLocation = resource.getRawLocation();
					if (rawLocation == null)
						break addNewFile;
					String location = rawLocation.toOSString();
					if (location != null) {

						String resourceAbsPath = resource.getRawLocation().toOSString();

						// The directory is everything before the last separator, '/' when the path
						// contains one and '\\' otherwise; for /src/a.h it is /src.
						String directory = null;
						if (resourceAbsPath.contains("/")) { // absolute path uses
							// / separator
							directory = resourceAbsPath.substring(0, resourceAbsPath.lastIndexOf('/'));
						} else { // absolute path uses \ separator
							directory = resourceAbsPath.substring(0, resourceAbsPath.lastIndexOf('\\'));
						}
						File file = new File(location, TU.getElementName());
						file.setStatute(1);
						file.setEntityType(EntityTypeManager.getEntityTypeForName("file"));
						usedFile = DefaultModelRepository.getModelRepository().addFile(
								TypeExtractor.getHandleIdentifier(TU), file, resourceAbsPath, directory);
					}
				}
			}
		}
		// A file is not recorded as including itself.
		if (file.equals(usedFile) == false) {
			file.addUsedInclude(usedFile);
		}
	}

	/**
	 * Returns null whenever createResult yields anything but a GenericClass, including the unknown
	 * class it falls back to.
	 */
	private GenericClass findGenericClass(IASTName name) {
		Type result = createResult(name);
		if (result instanceof GenericClass) {
			return (GenericClass) result;
		}
		return null;
	}

	private Type createResult(IASTName name) {
		IIndexName[] names;
		// This local index, obtained for the project with its dependencies and dependents and
		// read-locked here, shadows the field; finally releases the lock only if it was acquired.
		IIndex index = null;
		boolean locked = false;
		try {
			index = CCorePlugin.getIndexManager().getIndex(project,
					IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			index.acquireReadLock();
			locked = true;
			IIndexBinding binding = index.findBinding(name);
			names = index.findNames(binding, IIndex.FIND_DECLARATIONS);
			// Declarations are tried first and the first one is used; only when there are none are
			// definitions tried, again taking the first.
			if (names.length >= 1) {
				IIndexName indexName = names[0];
				IIndexFile file = indexName.getFile();
				ITranslationUnit findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(file
						.getLocation(), project);
				if (findTranslationUnitForLocation != null) {
					ICElement element = findTranslationUnitForLocation.getElementAtOffset(indexName.getFileLocation()
							.getNodeOffset());
					// A type already registered for the template's handle identifier is returned
					// as is; otherwise a new GenericClass with one TemplateParameterType per
					// template parameter is registered and returned.
					if (element instanceof IStructureTemplateDeclaration) {
						IStructureTemplateDeclaration template = (IStructureTemplateDeclaration) element;
						ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(
								TypeExtractor.getHandleIdentifier(template));
						if (foundType != null) {
							return foundType;
						}
						GenericClass newClass = new GenericClass(template.getElementName());
						String[] templateParameterTypes = template.getTemplateParameterTypes();
						for (String string : templateParameterTypes) {
							newClass.addTemplateParameters(new TemplateParameterType(string));
						}
						return DefaultModelRepository.getModelRepository().addType(
								TypeExtractor.getHandleIdentifier(template), newClass);
					} else if (element != null) {
						ParseLogger.getParseLogger().warn("Unexpected element class " + element.getClass());
					}
				} else {
					ParseLogger
					.getParseLogger()
					.warn(
							"findTranslationUnitForLocation returned null for "
							+ file.getLocation().getFullPath());
				}

			} else {

				IIndexName[] definitions = index.findNames(binding, IIndex.FIND_DEFINITIONS);
				if (definitions.length >= 1) {
					IIndexName indexName = definitions[0];
					IIndexFile file = indexName.getFile();
					ITranslationUnit findTranslationUnitForLocation = CoreModelUtil.findTranslationUnitForLocation(file
							.getLocation(), project);
					if (findTranslationUnitForLocation != null) {
						ICElement element = findTranslationUnitForLocation.getElementAtOffset(indexName
								.getFileLocation().getNodeOffset());
						if (element != null) {

							if (element instanceof IStructureTemplateDeclaration) {
								IStructureTemplateDeclaration template = (IStructureTemplateDeclaration) element;
								ExplicitlyDefinedType foundType = DefaultModelRepository.getModelRepository().findType(
										TypeExtractor.getHandleIdentifier(template));
								if (foundType != null) {
									return foundType;
								}

								GenericClass newClass = new GenericClass(template.getElementName());
								String[] templateParameterTypes = template.getTemplateParameterTypes();
								for (String string : templateParameterTypes) {
									newClass.addTemplateParameters(new TemplateParameterType(string));
								}
								return DefaultModelRepository.getModelRepository().addType(
										TypeExtractor.getHandleIdentifier(template), newClass);
							} else {
								ParseLogger.getParseLogger().warn(
										"Unexpected element class " + element.getClass());
							}
						} else {
							ParseLogger.getParseLogger().warn(
									"Declaration " + indexName + " not found in file "
											+ findTranslationUnitForLocation.getLocation());
						}
					} else {
						ParseLogger
						.getParseLogger()
						.warn(
								"findTranslationUnitForLocation returned null for "
								+ file.getLocation().getFullPath());
					}

				}
				if (definitions.length > 1) {
					ParseLogger
					.getParseLogger()
					.warn(
							"More than 1 definition found for function return type - returning the first one found");
				}
				ParseLogger.getParseLogger().warn("No definition found for function return type");
			}
			if (names.length > 1) {
				ParseLogger
				.getParseLogger()
				.warn(
						"More than 1 declaration found for function return type - returning the first one found");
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

		// Each path that does not return a type above ends here, registering the unknown class
		// under a null key and returning it.
		return DefaultModelRepository.getModelRepository().addType(null,
				com.allenex.memoria.core.Class.getUnknownClass());
	}

	/**
	 * Reuses the single instance and overwrites its project, index and file, so one traversal must
	 * finish before instance is called for another file.
	 */
	public static ASTVisitor instance(ICProject project, IIndex index, File file) {
		if (instance == null) {
			instance = new TemplateInstanceVisitor();
		}
		initialize(project, index, file);
		return instance;
	}

	private static void initialize(ICProject project, IIndex index, File file) {
		instance.project = project;
		instance.index = index;
		instance.file = file;
		addUsedIncludedFilesFromMacroUsage();

	}

	private static void addUsedIncludedFilesFromMacroUsage() {
	}

}
