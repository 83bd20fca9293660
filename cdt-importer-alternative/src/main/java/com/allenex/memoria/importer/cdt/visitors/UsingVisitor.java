/*
 * Records the name of each using declaration that sits directly inside a class onto that class's
 * model entry, reached through the model repository by the class's handle identifier.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.importer.cdt.TypeExtractor;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.IUsing;
import org.eclipse.core.runtime.CoreException;

public class UsingVisitor
	implements ICElementVisitor
{
	private static UsingVisitor instance = null;
	private DataAbstraction handledStructure;

	private UsingVisitor()
	{
	}

	public boolean visit(ICElement element) throws CoreException
	{
		
		// Only using elements whose parent is a class are handled; returning false keeps the walk
		// out of children.
		if(element instanceof IUsing) {
			IUsing using = (IUsing)element;
			ICElement parent = using.getParent();
			// parent is a class
			if(parent.getElementType() == ICElement.C_CLASS) {
				// A new Class named after the parent is passed to the repository. The using name
				// is added to whatever addType returns, and only when that object is a Class.
				com.allenex.memoria.core.Type foundType = DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(parent),new com.allenex.memoria.core.Class(parent.getElementName()));

				String name = using.getElementName();
				if(foundType instanceof com.allenex.memoria.core.Class) {
					((com.allenex.memoria.core.Class)foundType).addUsingName(name);				
				}
			}
		}
		
		return false;
	}

	/**
	 * Creates the shared visitor once and stores the given structure on every call.
	 */
	public static ICElementVisitor instance(DataAbstraction inStructure)
	{
		if(instance == null) {
			instance = new UsingVisitor();
		}
		instance.handledStructure = inStructure;

		return instance;
	}
}
