/*
 * Maps a CDT model element to its entry in the index. elementToName finds the declaring name in
 * the index files of the element's translation unit by its source position. elementToBinding
 * resolves that name to a binding. Elements with no identifier range are looked up by simple name
 * instead, and checkBinding keeps only a binding of the element's kind. The two-argument overloads
 * pass -1, meaning any linkage, and null is returned when nothing matches.
 */
package com.allenex.infusion.util.cdt;

import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IEnumeration;
import org.eclipse.cdt.core.dom.ast.IEnumerator;
import org.eclipse.cdt.core.dom.ast.IField;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassTemplate;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunction;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunctionTemplate;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPNamespace;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateParameter;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.index.IndexLocationFactory;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ISourceReference;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CDTIndexUI {

	public static IIndexBinding elementToBinding(IIndex index,
			ICElement element) throws CoreException {
		return elementToBinding(index, element, -1);
	}

	public static IIndexBinding elementToBinding(IIndex index,
			ICElement element, int linkageID) throws CoreException {
		if (element instanceof ISourceReference) {
			// With no identifier range the position lookup can't work, so the whole index is
			// searched by the text after the last colon, e.g. "ns::Foo" searches "Foo", and the
			// first binding of the matching kind wins.
			if (((ISourceReference)element).getSourceRange().getIdLength()==0) {
				String elementName= element.getElementName();
				int coloncolon= elementName.lastIndexOf(':');
				IIndexBinding[] bindings= index.findBindings(
						elementName.substring(coloncolon+1).toCharArray(), IndexFilter.ALL, new NullProgressMonitor());
				for (int i = 0; i < bindings.length; i++) {
					IIndexBinding binding = bindings[i];
					if (checkBinding(binding, element)) {
						return binding;
					}
				}
			} else {
				IIndexName name= elementToName(index, element, linkageID);
				if (name != null) {
					// The binding comes from the name found by position, so its kind is not
					// checked again here.
					return index.findBinding(name);
				}
			}
		}
		return null;
	}

	public static IIndexName elementToName(IIndex index, ICElement element)
	throws CoreException {
		return elementToName(index, element, -1);
	}

	public static IIndexName elementToName(IIndex index, ICElement element,
			int linkageID) throws CoreException {
		if (element instanceof ISourceReference) {
			ISourceReference sourceref= (ISourceReference) element;
			ITranslationUnit tu= sourceref.getTranslationUnit();
			if (tu != null) {
				IIndexFileLocation ifl = IndexLocationFactory.getIFL(tu);
				if (ifl != null) {
					IIndexFile[] files = index.getFiles(ifl);
					for (int i = 0; i < files.length; i++) {
						IIndexFile file = files[i];
						// -1 accepts any linkage; the same location can have several index files,
						// one per linkage, and the first file that yields a match wins.
						if (linkageID == -1 || file.getLinkageID() == linkageID) {
							String elementName= element.getElementName();
							// The offset skips a qualifier: in "A::f" the last colon is at 2, so
							// offset is 3 and the searched range narrows to the trailing "f"; an
							// unqualified name gives -1+1 = 0.
							int offset= elementName.lastIndexOf(":")+1;
							ISourceRange sourceRange = sourceref.getSourceRange();
							IIndexName[] names = file.findNames(sourceRange.getIdStartPos()+offset, 
									sourceRange.getIdLength()-offset);
							for (int j = 0; j < names.length; j++) {
								IIndexName name= names[j];
								// References are skipped so only a declaring name is returned, and
								// its simple ID must end the element's name, e.g. "f" for "A::f".
								if (!name.isReference()) { 
									if (elementName.endsWith(new String(name.getSimpleID()))) {
										return name;
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	// Matches the ICElement element type code against the kind of binding.
	private static boolean checkBinding(IIndexBinding binding,
			ICElement element) {
		// Class, struct and union bindings are all composite types, so the key tells them apart;
		// declaration and definition element types share one check.
		switch (element.getElementType()) {
		case ICElement.C_NAMESPACE:
			return binding instanceof ICPPNamespace;

		case ICElement.C_ENUMERATION:
			return binding instanceof IEnumeration;

		case ICElement.C_CLASS_DECLARATION:
		case ICElement.C_CLASS:
			// ICPPClassType with key k_class, so a struct binding never matches a class element.
			return binding instanceof ICPPClassType &&
			((ICompositeType) binding).getKey() == ICPPClassType.k_class; 

		case ICElement.C_STRUCT_DECLARATION:
		case ICElement.C_STRUCT: 
			// ICompositeType rather than ICPPClassType, so C structs match as well as C++ ones.
			return binding instanceof ICompositeType &&
			((ICompositeType) binding).getKey() == ICompositeType.k_struct; 

		case ICElement.C_UNION_DECLARATION:
		case ICElement.C_UNION:
			return binding instanceof ICompositeType &&
			((ICompositeType) binding).getKey() == ICompositeType.k_union; 

		case ICElement.C_METHOD:
		case ICElement.C_METHOD_DECLARATION:
			return binding instanceof ICPPMethod;

		case ICElement.C_FIELD:
			return binding instanceof IField;

		case ICElement.C_FUNCTION_DECLARATION:
		case ICElement.C_FUNCTION:
			// Methods are also ICPPFunction, so they are excluded from free functions here.
			return binding instanceof ICPPFunction 
			&& !(binding instanceof ICPPMethod);

		case ICElement.C_VARIABLE:
		case ICElement.C_VARIABLE_DECLARATION:
			return binding instanceof IVariable; 

		case ICElement.C_TYPEDEF:
			return binding instanceof ITypedef;

		case ICElement.C_ENUMERATOR:
			return binding instanceof IEnumerator;

		case ICElement.C_TEMPLATE_CLASS_DECLARATION:
		case ICElement.C_TEMPLATE_CLASS:
		case ICElement.C_TEMPLATE_STRUCT_DECLARATION:
		case ICElement.C_TEMPLATE_STRUCT:
		case ICElement.C_TEMPLATE_UNION_DECLARATION:
		case ICElement.C_TEMPLATE_UNION:
			// The template kind is not compared, so any class template matches a class, struct or
			// union template element.
			return binding instanceof ICPPClassTemplate;

		case ICElement.C_TEMPLATE_FUNCTION_DECLARATION:
		case ICElement.C_TEMPLATE_FUNCTION:
			return binding instanceof ICPPFunctionTemplate 
			&& !(binding instanceof ICPPMethod);

		case ICElement.C_TEMPLATE_METHOD_DECLARATION:
		case ICElement.C_TEMPLATE_METHOD:
			return binding instanceof ICPPFunctionTemplate
			&& (binding instanceof ICPPMethod);

		case ICElement.C_TEMPLATE_VARIABLE:
			return binding instanceof ICPPTemplateParameter;

		// Other element kinds, e.g. macros, never match, so the name search in elementToBinding
		// returns null for them.
		default:
			return false;
		}	
	}

}
