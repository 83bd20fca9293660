/*
 * Maps CDT declaration specifiers to model types held in the DefaultModelRepository singleton.
 * extractType dispatches on the specifier kind. Simple specifiers become primitive types named
 * from their keywords and modifiers. Named, elaborated and composite specifiers go through
 * findTypeFromASTName, which looks the name up in the project's CDT index under a read lock and
 * finds the element at the first definition or, failing that, the first declaration. It then
 * reuses or registers a Union, GenericClass, Class or TypedefDecorator keyed by
 * getHandleIdentifier. The class holds no state of its own, and names it cannot resolve end as
 * unknown types keyed by their text.
 */
package com.allenex.memoria.util.cdt;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.FunctionPointer;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.PointerToFunction;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.core.TypedefDecorator;
import com.allenex.memoria.core.Union;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.model.CoreModelUtil;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceReference;
import org.eclipse.cdt.core.model.IStructureDeclaration;
import org.eclipse.cdt.core.model.IStructureTemplateDeclaration;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITypeDef;
import org.eclipse.core.runtime.CoreException;

/**
 * Static methods for extracting type information from an abstract syntax tree
 *
 */
public class TypeExtractor
{
	/**
	 * Checks the specifier kinds in a fixed order and hands each to the matching converter. A
	 * specifier of any other kind is not resolved further.
	 */
	public static Type extractType(ICProject project, IASTDeclSpecifier declSpecifier)
	{
		if(declSpecifier instanceof IASTNamedTypeSpecifier)
		{
			return createResult(project, (IASTNamedTypeSpecifier)declSpecifier);
		}
		
		if(declSpecifier instanceof IASTSimpleDeclSpecifier)
		{
			return createResult((IASTSimpleDeclSpecifier)declSpecifier);
		}
		
		if(declSpecifier instanceof IASTElaboratedTypeSpecifier)
		{
			return findTypeFromASTName(project, ((IASTElaboratedTypeSpecifier)declSpecifier).getName());
		}
		
		if(declSpecifier instanceof IASTCompositeTypeSpecifier)
		{
			return createResult(project, (IASTCompositeTypeSpecifier)declSpecifier);
		}
		
		// Fallback for unrecognised specifier kinds: the shared unknown class is registered with a
		// null key rather than a name-based one.
		return DefaultModelRepository.getModelRepository().addType(null, com.allenex.memoria.core.Class.getUnknownClass());
	}
	

	
	/**
	 * Builds the type name from the basic kind plus its modifiers and uses that string as both
	 * arguments of addPrimitiveType, so equal spellings map to the same primitive entry. For
	 * example, eInt with isLong and isUnsigned true yields "unsigned long int".
	 */
	public static Type createResult(IBasicType basicType)
	{
		String typeName = "";
		
		
		Type result = null;
		
		switch(basicType.getKind())
		{
		case eBoolean:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("bool", "bool");
			break;
		case eChar:
			typeName = "char";
			// Signedness is tested with signed first; plain char with neither flag stays "char"
			// and so is a separate entry from "signed char".
			if(basicType.isSigned())
			{
				typeName = "signed " + typeName;
			}
			else if(basicType.isUnsigned())
			{
				typeName = "unsigned " + typeName;
			}
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(typeName, typeName);
			break;
		case eChar16:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("char16", "char16");
			break;
		case eChar32:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("char32", "char32");
			break;
		case eDouble:
			typeName = "double";
			if(basicType.isLong())
			{
				typeName = "long " + typeName;
			}
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(typeName, typeName);
			break;
		case eFloat:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("float", "float");
			break;
		case eFloat128:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("float128", "float128");
			break;
		case eInt:
			typeName = "int";
			// The length modifiers form an else-if chain, so only one applies; isLong is tested
			// before isLongLong and isShort.
			if(basicType.isLong())
			{
				typeName = "long " + typeName;
			}
			else if(basicType.isLongLong())
			{
				typeName = "long long " + typeName;
			}
			else if(basicType.isShort())
			{
				typeName = "short " + typeName;
			}
			
			// The sign prefix is added after the length prefix so it ends up in front: isShort
			// plus isUnsigned gives "unsigned short int".
			if(basicType.isSigned())
			{
				typeName = "signed " + typeName;
			}
			else if(basicType.isUnsigned())
			{
				typeName = "unsigned " + typeName;
			}
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(typeName, typeName);
			break;
		case eInt128:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("int128", "int128");
			break;
		case eNullPtr:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("null", "null");
			break;
		// An unspecified kind is treated as plain int, the same entry an explicit int produces.
		case eUnspecified:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("int", "int");
			break;
		case eVoid:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("void", "void");
			break;
		case eWChar:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("wchar_t", "wchar_t");
			break;
		// Kinds not listed above all share one "unknown" primitive entry.
		default:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("unknown", "unknown");
			
		}
		
		
		
		return result;
	}
	
	/**
	 * Same naming scheme as the IBasicType overload, applied to the AST specifier, with extra
	 * cases for auto, decltype and typeof and for complex and imaginary doubles.
	 */
	public static Type createResult(IASTSimpleDeclSpecifier simpleDeclSpecifier)
	{
		String typeName = "";
		
		Type result = null;
		
		switch(simpleDeclSpecifier.getType())
		{
		case IASTSimpleDeclSpecifier.t_auto:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("auto", "auto");
			break;
		case IASTSimpleDeclSpecifier.t_bool:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("bool", "bool");
			break;
		case IASTSimpleDeclSpecifier.t_char:
			typeName = "char";
			if(simpleDeclSpecifier.isSigned())
			{
				typeName = "signed " + typeName;
			}
			else if(simpleDeclSpecifier.isUnsigned())
			{
				typeName = "unsigned " + typeName;
			}
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(typeName, typeName);
			break;
		case IASTSimpleDeclSpecifier.t_char16_t:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("char16", "char16");
			break;
		case IASTSimpleDeclSpecifier.t_char32_t:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("char32", "char32");
			break;
		// The model type is named just "decltype"; the expression text does not become part of the
		// name, so every decltype specifier shares one entry.
		case IASTSimpleDeclSpecifier.t_decltype:
			simpleDeclSpecifier.getDeclTypeExpression().getRawSignature();
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("decltype", "decltype");
			break;
		case IASTSimpleDeclSpecifier.t_double:
			typeName = "double";
			if(simpleDeclSpecifier.isLong())
			{
				typeName = "long " + typeName;
			}
			// Complex and imaginary are appended as suffixes after the length prefix: a long
			// double complex specifier gives "long double complex".
			if(simpleDeclSpecifier.isComplex())
			{
				typeName += " complex";
			}
			if(simpleDeclSpecifier.isImaginary())
			{
				typeName += " imaginary";
			}
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(typeName, typeName);
			break;
		case IASTSimpleDeclSpecifier.t_float:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("float", "float");
			break;
		case IASTSimpleDeclSpecifier.t_float128:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("float128", "float128");
			break;
		case IASTSimpleDeclSpecifier.t_int:
			typeName = "int";
			if(simpleDeclSpecifier.isLong())
			{
				typeName = "long " + typeName;
			}
			else if(simpleDeclSpecifier.isLongLong())
			{
				typeName = "long long " + typeName;
			}
			else if(simpleDeclSpecifier.isShort())
			{
				typeName = "short " + typeName;
			}
			
			if(simpleDeclSpecifier.isSigned())
			{
				typeName = "signed " + typeName;
			}
			else if(simpleDeclSpecifier.isUnsigned())
			{
				typeName = "unsigned " + typeName;
			}
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(typeName, typeName);
			break;
		case IASTSimpleDeclSpecifier.t_int128:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("int128", "int128");
			break;
		case IASTSimpleDeclSpecifier.t_typeof:
			simpleDeclSpecifier.getDeclTypeExpression().getRawSignature();
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("typeof", "typeof");
			break;
		// An unspecified type, as in a declaration without a type keyword, is recorded as int.
		case IASTSimpleDeclSpecifier.t_unspecified:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("int", "int");
			break;
		case IASTSimpleDeclSpecifier.t_void:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("void", "void");
			break;
		case IASTSimpleDeclSpecifier.t_wchar_t:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType("wchar_t", "wchar_t");
			break;
		// Specifier types without a case here are registered under their raw source text, used as
		// both name and key.
		default:
			result = DefaultModelRepository.getModelRepository().addPrimitiveType(simpleDeclSpecifier.getRawSignature(), simpleDeclSpecifier.getRawSignature());
			
		}
		
		
		
		return result;
	}
	
	/**
	 * Only applies when the specifier belongs to a parameter whose declarator is a function
	 * declarator. In that case it wraps returnType in a FunctionPointer with statute 1. For a
	 * parameter int (*cb)(void) the name is "int" + "(*cb)(void)" joined without a space, and the
	 * repository key is the declarator text "(*cb)(void)" alone. In every other case returnType is
	 * returned unchanged.
	 */
	private static Type checkFunctionPointer(ICProject project, IASTDeclSpecifier declSpecifier, Type returnType)
	{
		if(declSpecifier.getParent() instanceof IASTParameterDeclaration)
		{
			IASTParameterDeclaration parameterDeclaration = (IASTParameterDeclaration)declSpecifier.getParent();
			IASTDeclarator declarator = parameterDeclaration.getDeclarator();
			if(declarator instanceof IASTFunctionDeclarator)
			{
				IASTFunctionDeclarator functionDecl = (IASTFunctionDeclarator)declarator;
				com.allenex.memoria.core.FunctionPointer functionPointer =
						new com.allenex.memoria.core.FunctionPointer(declSpecifier.getRawSignature() + functionDecl.getRawSignature());
				PointerToFunction functionPointerMethod = new PointerToFunction(functionDecl.getRawSignature());
				functionPointerMethod.setReturnType(returnType);
				functionPointer.setFunctionSide(functionPointerMethod);
				functionPointer.setStatute(1);
				//TODO : add parameters to function
				
				return DefaultModelRepository.getModelRepository().addType(functionDecl.getRawSignature(), functionPointer);
			}
		}
		
		return returnType;
	}

	/**
	 * A composite specifier is resolved through its name only, exactly like a named specifier; its
	 * member list is not read here.
	 */
	private static Type createResult(ICProject project, IASTCompositeTypeSpecifier declSpecifier)
	{
		return findTypeFromASTName(project, declSpecifier.getName());
	}

	private static Type createResult(ICProject project, IASTNamedTypeSpecifier declSpecifier)
	{
		return findTypeFromASTName(project, declSpecifier.getName());
	}
	
	/**
	 * Resolves a name to a model type through the CDT index. Lookup order: definitions
	 * first, and only if none are found, declarations. Only the first match is used.
	 * Any exception is logged and swallowed, and every path that returns nothing falls through to
	 * an unknown type keyed by the name's text.
	 */
	private static Type findTypeFromASTName(ICProject project, IASTName name)
	{
		// Declared outside the try so the finally block can release the lock only when it was
		// actually taken.
		IIndex index = null;
		boolean locked = false;
		
		try
		{
			// The read lock taken here is released in the finally block once it is held, including
			// on the early returns below.
			index = CCorePlugin.getIndexManager().getIndex(project, IIndexManager.ADD_DEPENDENCIES | IIndexManager.ADD_DEPENDENT);
			index.acquireReadLock();
			locked = true;
			
			// The binding comes from the index, so names declared in other files or in dependent
			// projects can be resolved.
			IIndexBinding binding = index.findBinding(name);
			IIndexName[] definitions = index.findNames(binding, IIndex.FIND_DEFINITIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
			
			if(definitions.length >= 1)
			{
				// Only the first definition is used; the extra ones only trigger the warning after
				// this branch.
				IIndexName definitionName = definitions[0];
				IIndexFile indexFile = definitionName.getFile();
				// Maps the index file back to a C model translation unit. A null result means the
				// file is not part of the project model, and the lookup falls through to an
				// unknown type.
				ITranslationUnit tu = CoreModelUtil.findTranslationUnitForLocation(indexFile.getLocation(), project);
				if(tu != null)
				{
					boolean isExternal = false;
					
					// a unit below a virtual container is treated as external
					if(tu.getAncestor(ICElement.C_VCONTAINER) != null)
					{
						isExternal = true;
					}
					
					// The element enclosing the definition's node offset is the one that gets
					// classified as a structure or a typedef.
					ICElement element = tu.getElementAtOffset(definitionName.getFileLocation().getNodeOffset());
					if(element instanceof IStructureDeclaration)
					{
						IStructureDeclaration structDecl = (IStructureDeclaration)element;
						// Looking up the handle key before creating anything makes repeated
						// references to the same structure return one shared model instance.
						ExplicitlyDefinedType clazz = DefaultModelRepository.getModelRepository().findType(getHandleIdentifier(structDecl));
						if(clazz != null)
						{
							return clazz;
						}
						
						// The union test comes before the template test, so a union never becomes
						// a GenericClass.
						if(structDecl.isUnion())
						{
							clazz = (ExplicitlyDefinedType) DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(structDecl), new Union(structDecl.getElementName()));
						}
						else if(structDecl instanceof IStructureTemplateDeclaration)
						{
							//TODO : how do we get the template parameters?
							clazz = (ExplicitlyDefinedType) DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(structDecl), new GenericClass(structDecl.getElementName()));
						}
						else
						{
							clazz = (ExplicitlyDefinedType) DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(structDecl), new com.allenex.memoria.core.Class(structDecl.getElementName()));
						}
						
						// External types get statute 2 and are scoped to, and listed in, the
						// shared unknown file rather than a project file.
						if(isExternal)
						{
							clazz.setStatute(2);
							clazz.setScope(com.allenex.memoria.core.File.getUnknownFile());
							com.allenex.memoria.core.File.getUnknownFile().addType(clazz);
						}
						
						return clazz;
					}
					else if(element instanceof ITypeDef)
					{
						ITypeDef td = (ITypeDef)element;
						ExplicitlyDefinedType typedef = DefaultModelRepository.getModelRepository().findType(getHandleIdentifier(td));
						if(typedef != null)
						{
							return typedef;
						}
						else
						{
							TypedefDecorator newTypedef = new TypedefDecorator(td.getElementName());
							
							//TODO: add the underlying type and add the modifiers
							
							TypedefDecorator tdc = (TypedefDecorator)DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(td), newTypedef);
							if(isExternal)
							{
								tdc.setStatute(2);
								tdc.setScope(com.allenex.memoria.core.File.getUnknownFile());
								com.allenex.memoria.core.File.getUnknownFile().addType(tdc);
							}
							
							// Only typedefs get an icon registered from their C model element; the
							// structure branch sets none.
							tdc.setIconID(IconRepository.getInstance().repository.putIcon(element));
							
							return tdc;
						}
					}
					else
					{
						// Any other element kind at that offset is logged and left to the
						// unknown-type fallback at the end.
						ParseLogger.getParseLogger().warn("structure declaration not found for name " + definitionName, new Object[0]);
					}
				}
				else
				{
					ParseLogger.getParseLogger().warn("findTranslationUnitForLocation returned null for " + indexFile.getLocation().getFullPath(), new Object[0]);
				}
			}
			else
			{
				// Declarations are searched only when no definition exists. Unlike the definition
				// path, there is no template case, so a template found only by declaration is
				// registered as a plain Class.
				IIndexName[] declarations = index.findNames(binding, IIndex.FIND_DECLARATIONS | IIndex.SEARCH_ACROSS_LANGUAGE_BOUNDARIES);
				
				if(declarations.length >= 1)
				{
					IIndexName declarationName = declarations[0];
					IIndexFile indexFile = declarationName.getFile();
					ITranslationUnit tu = CoreModelUtil.findTranslationUnitForLocation(indexFile.getLocation(), project);
					if(tu != null)
					{
						boolean isExternal = false;
						
						if(tu.getAncestor(ICElement.C_VCONTAINER) != null)
						{
							isExternal = true;
						}
						
						ICElement element = tu.getElementAtOffset(declarationName.getFileLocation().getNodeOffset());
						// Unlike the definition path, a missing element is checked here and logged
						// with the file location.
						if(element != null)
						{
							
							if(element instanceof IStructureDeclaration)
							{
								IStructureDeclaration structDecl = (IStructureDeclaration)element;
								ExplicitlyDefinedType clazz = DefaultModelRepository.getModelRepository().findType(getHandleIdentifier(structDecl));
								if(clazz != null)
								{
									return clazz;
								}
								else
								{
									if(structDecl.isUnion())
									{
										clazz = (ExplicitlyDefinedType) DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(structDecl), new Union(structDecl.getElementName()));
									}
									else
									{
										clazz = (ExplicitlyDefinedType) DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(structDecl), new com.allenex.memoria.core.Class(structDecl.getElementName()));
									}
										
									if(isExternal)
									{
										clazz.setStatute(2);
										clazz.setScope(com.allenex.memoria.core.File.getUnknownFile());
										com.allenex.memoria.core.File.getUnknownFile().addType(clazz);
									}
									
									return clazz;
								}
							}
							else if(element instanceof ITypeDef)
							{
								ITypeDef td = (ITypeDef)element;
								ExplicitlyDefinedType typedef = DefaultModelRepository.getModelRepository().findType(getHandleIdentifier(td));
								if(typedef != null)
								{
									return typedef;
								}
								else
								{
									TypedefDecorator newTypedef = new TypedefDecorator(td.getElementName());
									
									//TODO: add the underlying type and add the modifiers
									
									TypedefDecorator tdc = (TypedefDecorator)DefaultModelRepository.getModelRepository().addType(getHandleIdentifier(td), newTypedef);
									if(isExternal)
									{
										tdc.setStatute(2);
										tdc.setScope(com.allenex.memoria.core.File.getUnknownFile());
										com.allenex.memoria.core.File.getUnknownFile().addType(tdc);
									}
									
									tdc.setIconID(IconRepository.getInstance().repository.putIcon(element));
									
									return tdc;
								}
							}
							else
							{
								ParseLogger.getParseLogger().warn("Unexpected element class " + element.getClass(), new Object[0]);
							}
							
						}
						else
						{
							ParseLogger.getParseLogger().warn("Declaration " + declarationName + " not found in file " + tu.getLocation(), new Object[0]);
						}
						
					}
					else
					{
						ParseLogger.getParseLogger().warn("findTranslationUnitForLocation returned null for " + indexFile.getLocation().getFullPath(), new Object[0]);
					}
				}
				
				// Reached only when the declaration path did not return a type, so these warnings
				// accompany an unknown-type result.
				if(declarations.length > 1)
				{
					ParseLogger.getParseLogger().warn("WARNING more than 1 definition found for function return type - returning the first one found", new Object[0]);
				}
				
				ParseLogger.getParseLogger().warn("WARNING no definition found for function return type", new Object[0]);
			}
			
			// Only reached when the definition path fell through without returning.
			if(definitions.length > 1)
			{
				ParseLogger.getParseLogger().warn("WARNING more than 1 declaration found for function return type - returning the first one found", new Object[0]);
			}
			//TODO: look for element definitions, function definitions etc.
		}
		catch (CoreException e)
		{
			// Index and C model failures are logged, not rethrown; the method then returns the
			// unknown type below.
			ParseLogger.getParseLogger().log(TypeExtractor.class.getName(), e);
		} 
		catch (InterruptedException e)
		{
			ParseLogger.getParseLogger().log(TypeExtractor.class.getName(), e);
		}
		catch (Throwable e)
		{
			// Catching Throwable means every failure in the lookup, including runtime errors, ends
			// in the unknown-type fallback.
			ParseLogger.getParseLogger().log(TypeExtractor.class.getName(), e);
		}
		finally
		{
			// Without the flag, a failure in getIndex or acquireReadLock would lead to releasing a
			// lock that was never held.
			if(locked)
			{
				index.releaseReadLock();
			}
		}
		
		// Every path that did not return a resolved type ends here, with the name's text used as
		// both key and display name.
		return DefaultModelRepository.getModelRepository().addUnknownType(name.toString(), name.toString());
	}
	
	/**
	 * Builds the repository key for a C model element. For source references the start offset is
	 * appended, so handle H at offset 120 gives "H_120" and elements sharing a handle at different
	 * positions get distinct keys. If reading the range throws, or the element is not a source
	 * reference, the plain handle is used.
	 */
	public static String getHandleIdentifier(ICElement element)
	{
		if(element instanceof ISourceReference)
		{
			try
			{
				return element.getHandleIdentifier() + "_" + ((ISourceReference)element).getSourceRange().getStartPos();
			}
			catch(Exception e)
			{
				ParseLogger.getParseLogger().log(DefaultModelRepository.class.getName(), e);
				return element.getHandleIdentifier();
			}
		}
		else
		{
			return element.getHandleIdentifier();
		}
		
	}
}
