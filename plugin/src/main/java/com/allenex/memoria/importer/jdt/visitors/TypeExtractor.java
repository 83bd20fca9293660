package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.Primitive;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.memoria.core.Type;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Extracts model-types from Java elements or recreates the type from Java base
 * types (float, int, double, byte, short, char, long,_..) A static class - accessible from ASTVisitors for types
 * that are not found/or harder to get just by looking for their types in the model.
 * 
 * @see com.allenex.memoria.core.Primitive
 */

public class TypeExtractor {


	/**
	 * Gets the type from binding or handle or create the type if needed. If type does not exist returns the default type.
	 * 
	 * @param binding
	 * 			The binding to get the type for.
	 * @return The type from the model.
	 */
	public static Type getTypeFromBinding(ITypeBinding binding) {
		Type modelType = null;
		// A null binding maps to the unknown class, registered under "_unknown_".
		if (binding == null) {
			return DefaultModelRepository.getModelRepository().addType("_unknown_", Class.getUnknownClass());
		}

		// Arrays of primitives share the element's Primitive: "int[][]" strips to "int". Arrays of
		// reference types fall through to the Java element lookup.
		if (isPrimitive(binding) && (binding.isArray() || binding.isPrimitive())) {
			String name = getName(binding); 
			modelType = DefaultModelRepository.getModelRepository().findType(name);
			if (modelType == null) {
				// Created once per bare name and placed in the unknown file.
				Primitive type = DefaultModelRepository.getModelRepository().addPrimitiveType(name, name);
				type.setStatute(2);
				File.getUnknownFile().addType(type);
				modelType = DefaultModelRepository.getModelRepository().addType(name, type);
			}
			return modelType;
		}

		// should be associated with some other class
		IJavaElement element = binding.getJavaElement();
		if (element instanceof IType) {
			IType type = (IType) element;
			if (type != null) { // otherwise default type
				modelType = DefaultModelRepository.getModelRepository().findType(type.getHandleIdentifier());
				if (modelType == null) {
					modelType = createType(type);
				}
				return modelType;
			}
		} else if (element instanceof ITypeParameter) {
			modelType = DefaultModelRepository.getModelRepository().findType(element.getHandleIdentifier());
			// A type parameter not seen before is scoped to the unknown file. It is added to that
			// file's type list only when read-only.
			if (modelType == null) {
				TemplateParameterType tPType = new TemplateParameterType(element
						.getElementName());
				tPType.setScope(File.getUnknownFile());
				if (element.isReadOnly()) {
					tPType.setStatute(2);
					File.getUnknownFile().addType(tPType);
				}
				modelType = DefaultModelRepository.getModelRepository().addType(
						element.getHandleIdentifier(), tPType);
			}
			return DefaultModelRepository.getModelRepository()
					.addType(element.getHandleIdentifier(), modelType);
		}
		return DefaultModelRepository.getModelRepository().addType("_unknown_", Class
				.getUnknownClass());
	}

	/**
	 * Gets the normalized name.
	 * 
	 * @param binding
	 * @return name de-arrayfied
	 */
	private static String getName(ITypeBinding binding) {
		// Removes every bracket: "int[][]" becomes "int", and "String[]" becomes "String".
		return binding.getName().replaceAll("\\[", "").replaceAll(
				"\\]", "");
	}

	/**
	 * True only if the binding represents an Java built-in Type:
	 * byte, short, char, int, long, float, double, boolean or void.
	 * 
	 * @param binding
	 * @return true if it is a primitive
	 */
	private static boolean isPrimitive(ITypeBinding binding) {
		String name = getName(binding);
		if (name.compareTo("byte") == 0 || name.compareTo("short") == 0 || name.compareTo("char") == 0
				|| name.compareTo("int") == 0 || name.compareTo("long") == 0
				|| name.compareTo("float") == 0 || name.compareTo("double") == 0 || name.compareTo("boolean") == 0
				|| name.compareTo("void") == 0)
			return true;
		return false;
	}



	/**
	 * Create a default type from JDT basic classification. Creates the TemplateParameterTypes if Generic class.
	 * 
     * @see GenericClass
	 * @param type
	 *            The type to construct from.
	 */
	public static DataAbstraction createType(IType type) {
		// The unknown class is the fallback. It is returned for a null type or when a
		// JavaModelException is thrown before a new type is assigned.
		DataAbstraction newType = (DataAbstraction)DefaultModelRepository.getModelRepository().addType("_unknown_", Class.getUnknownClass());
		try {
			if (type != null) {
				ITypeParameter[] typeParameters = type.getTypeParameters();
				if (typeParameters.length > 0) {
					GenericClass gc = new GenericClass(type.getElementName());
					// add all templates - for this don't need to know the
					// inheritance of the class - supertypes are not needed
					for (ITypeParameter parameter : typeParameters) {
						TemplateParameterType tt = new TemplateParameterType(parameter
								.getElementName());
						tt.setStatute(2);
						// Added in declaration order, because ParameterizedTypeVisitor matches
						// type arguments to parameters by index.
						gc.addTemplateParameters(tt);
						DefaultModelRepository.getModelRepository().addType(parameter
								.getHandleIdentifier(), tt);
					}
					newType = gc;
				} else { // create standard class
					newType = new Class(type.getElementName());
				}

				// add it to file -> if binary means not belowning to any
				// project
				if (type.isBinary() || type.isReadOnly()) {
					newType.setScope(File.getUnknownFile());
					File.getUnknownFile().addType(newType);
				}

				// Only a plain Class is marked as an interface. A generic interface stays an
				// unmarked GenericClass.
				if (type.isInterface()) {
					if(newType instanceof Class) {
						((Class)newType).setInterface();
					}
				}
				// Registered under its handle so later lookups reuse it. If an exception is thrown
				// before this line, the type built so far is returned without being registered.
				DefaultModelRepository.getModelRepository().addType(
						type.getHandleIdentifier(), newType);
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return newType;
	}

}
