package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.ExplicitlyDefinedType;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GenericClass;
import com.allenex.memoria.core.ModelElementList;
import com.allenex.memoria.core.TemplateInstance;
import com.allenex.memoria.core.TemplateParameterType;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeParameter;

/**
 * Parses all parameterized types in a compilation unit.
 */
public class ParameterizedTypeVisitor extends ASTVisitor {

	/**
	 * Bounds of a type parameter are handled by visit(TypeParameter) through typeBounds(), so they
	 * are skipped here. Returning true still visits children, so nested type arguments are reached
	 * as their own ParameterizedType nodes.
	 */
	public boolean visit(ParameterizedType node) {
		try {
			if (node.getParent() instanceof TypeParameter) {
				return true; // let the type parameter visitor do it
			}
			processParamType(node);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns a new TemplateInstance for this use, attached to the GenericClass of the generic
	 * declaration. That GenericClass is created and registered on first sight. Returns null when
	 * the type has no binding, declaration or Java element.
	 */
	private TemplateInstance processParamType(ParameterizedType node) {
		Type type = node.getType();
		if (type == null) {
			return null;
		}

		try {
			// find parametrized type
			ITypeBinding pt = type.resolveBinding();
			if (pt == null) {
				return null;
			}
			// The declaration binding is shared by every use of the same generic type, so all
			// instantiations resolve to one repository entry keyed by its handle identifier.
			ITypeBinding binding = pt.getTypeDeclaration();
			if (binding == null) {
				return null;
			}

			IJavaElement element = binding.getJavaElement();
			if (element == null) {
				return null;
			}
			// get Generic Class corresponding to binding (templated type)

			Object existingType = DefaultModelRepository.getModelRepository().findType(element.getHandleIdentifier());
			GenericClass gc;
			if (existingType instanceof GenericClass) {
				gc = (GenericClass) existingType;
			} else { // not in repository yet
				// create new Generic Class
				gc = new GenericClass(element.getElementName());
				gc.setStatute(2);

				// model Type within the File of the source file, this
				// id should be a handle identifier
				DefaultModelRepository.getModelRepository().addType(element.getHandleIdentifier(), gc);

				// Only binary declarations are scoped to the unknown file here. Source types get
				// no scope from this method.
				if (!binding.isFromSource()) {
					// not from source: add to default file == no File
					gc.setScope(File.getUnknownFile());
					File.getUnknownFile().addType(gc);
				}
				
				// find all templates defined in the GenericClass
				try {
					// Type parameters are read only while the openable is open. Otherwise the
					// GenericClass keeps an empty parameter list, and the size check below skips
					// per-parameter bookkeeping.
					if (element != null && element.getOpenable() != null && element.getOpenable().isOpen()) {
						ITypeParameter[] typeParameters = ((IType) element).getTypeParameters();
						// for each template find the underlying type (type
						// without parameters)
						if (typeParameters.length > 0) {
							for (ITypeParameter parameter : typeParameters) {
								TemplateParameterType tt = new TemplateParameterType(
										parameter.getElementName());
								tt.setStatute(2);

								if (parameter.getAncestor(IJavaElement.COMPILATION_UNIT) == null) {
									// not declared in a compilation unit: add to
									// default file == no File
									tt.setScope(File.getUnknownFile());
									File.getUnknownFile().addType(tt);
								}
								// index... template instantiation works by
								// index!
								DefaultModelRepository.getModelRepository().addType(parameter.getHandleIdentifier(), tt);
									
								// Parameters are appended in declaration order. The loop below
								// matches type argument i to parameter i.
								gc.addTemplateParameters(tt);
							}
						}
					}
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}

			// create Template Instance
			TemplateInstance ti = new TemplateInstance(gc, element.getElementName());
			ti.setEntityType(EntityTypeManager.getEntityTypeForName("entity"));
			gc.addTemplateInstance(ti);

			// find types passes into the Template Instance's Parameter List

			ITypeBinding[] typeArguments = pt.getTypeArguments();
			ModelElementList templateTypes = gc.getTemplateParameters();
			// Only arguments whose Java element is an IType are recorded. Type variables and other
			// arguments without an IType element are skipped.
			for (int i = 0; i < typeArguments.length; i++) {
				try {
					ITypeBinding typeArgument = typeArguments[i];
					if (typeArgument != null) {
						IJavaElement argumentElement = typeArgument.getJavaElement();
						if (argumentElement instanceof IType) {
							Object argumentType = DefaultModelRepository.getModelRepository().findType(argumentElement.getHandleIdentifier());
							// createType registers the new type under its handle, so the next use
							// of the same argument finds it.
							if (argumentType == null) {
								// new unprocessed type - parse it
								DataAbstraction newType = TypeExtractor.createType((IType) argumentElement);
								newType.setStatute(2);
								argumentType = newType;
							}

							ti.addTypeInstantiation((com.allenex.memoria.core.Type) argumentType);
							// Guards against a GenericClass with fewer recorded parameters than
							// the arguments given.
							if (templateTypes.size() > i) {
								// update type template list
								((TemplateParameterType) templateTypes
										.get(i)).addInstantiationType((com.allenex.memoria.core.Type) argumentType);
							}
						}
					}
				} catch (NullPointerException e) {
					// A failure on one argument is logged, and the loop goes on with the next
					// argument.
					System.out.println("NPE when getting javaelement for paratmeter type " + e.getMessage());
				}
			}

			return ti;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;

	}

	public void process(CompilationUnit cu) {
		cu.accept(this);
	}
	
	/**
	 * Visits the parameterized types (template instances and templates). The
	 * ancestors are the templates the type (functions, classes) instantiate. The
	 * descendants are template instances which this type template is
	 * using/instantiating. In case of concrete classes/functions descendants are
	 * template classes.
	 */
	public boolean visit(TypeParameter node) {
		try {
			ITypeBinding binding = node.resolveBinding();
			if (binding != null) {
				IJavaElement element = binding.getJavaElement();
				// if not in JDT can not be parametrized type - memoria works
				// on with JDT namespace!
				if (element instanceof ITypeParameter) {
					// get Type in model!
					Object modelType = DefaultModelRepository.getModelRepository().findType(
							element.getHandleIdentifier());

					// Bounds are attached only to parameters already registered by
					// processParamType or TypeExtractor.createType.
					if (modelType == null) {
						// return OK but could not find/create model for type -
						// probably error!
						return true;
					} else if (modelType instanceof TemplateParameterType) {
						TemplateParameterType parameterType = (TemplateParameterType) modelType;
						// bounds, eg class Form<T extends Runnable & Cloneable> { }
						List params = node.typeBounds();
						Iterator iterator = params.iterator();
						while (iterator.hasNext()) {
							Object next = iterator.next();
							if (next instanceof ParameterizedType) {
								// The instance becomes an ancestor of the parameter. This is where
								// the bounds skipped in visit(ParameterizedType) are processed.
								TemplateInstance ti = processParamType((ParameterizedType) next);
								if (ti != null) {
									parameterType.addAncestor(ti);
									ti.addDescendant(parameterType);
								}
							}
							if (next instanceof SimpleType) {
								SimpleType st = (SimpleType) next;
								ITypeBinding resolveBinding = st.resolveBinding();
								if (resolveBinding != null) {
									IJavaElement javaElement = resolveBinding.getJavaElement();
									// only parse JDT types
									if (javaElement instanceof IType) {
										IType iType = (IType) javaElement;
										// only handle non parametrized basic java types!!!
										String handle = iType.getHandleIdentifier();
										Object boundType = DefaultModelRepository.getModelRepository()
												.findType(handle);
										if (boundType == null) {
											// The value returned by addType is used as the model
											// object from here on.
											boundType = DefaultModelRepository
													.getModelRepository()
													.addType(handle,
															new com.allenex.memoria.core.Class(iType.getElementName()));
										// Bound types that are not inside a compilation unit are
										// placed in the unknown file.
										if (iType.getAncestor(IJavaElement.COMPILATION_UNIT) == null) {
											((ExplicitlyDefinedType) boundType).setScope(File.getUnknownFile());
											File.getUnknownFile().addType((com.allenex.memoria.core.Type) boundType);
										}
										}
										if (boundType != null && boundType instanceof DataAbstraction) {
											parameterType.addAncestor((DataAbstraction) boundType);
											((DataAbstraction) boundType).addDescendant(parameterType);
										}
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

}
