/*
 * Records C++ using declarations that sit directly inside a class on that class's model entry.
 * visit obtains the parent class through the shared repository by handle identifier and adds the
 * using name to it. instance reuses one visitor and stores the given structure on it.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.DataAbstraction;
import com.allenex.memoria.core.Type;
import com.allenex.memoria.util.cdt.TypeExtractor;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.IUsing;
import org.eclipse.core.runtime.CoreException;

public class UsingVisitor implements ICElementVisitor
{
	private static UsingVisitor instance;

	private UsingVisitor()
	{
	}

	/**
	 * Only IUsing elements whose parent is a C_CLASS are recorded; returning false stops descent
	 * into children.
	 */
	public boolean visit(ICElement element) throws CoreException
	{
		if(element instanceof IUsing)
		{
			IUsing using = (IUsing) element;
			ICElement parent = using.getParent();
			// parent is a class
			if(parent.getElementType() == ICElement.C_CLASS)
			{
				Type type = 
					DefaultModelRepository.getModelRepository().addType(TypeExtractor.getHandleIdentifier(parent),
							new Class(parent.getElementName()));
				
				String elementName = using.getElementName();

				// A non-Class entry stored under the parent's handle receives no using name.
				if(type instanceof Class)
				{
					((Class)type).addUsingName(elementName);
				}
			}
		}
		return false;
	}
	
	public static ICElementVisitor instance(DataAbstraction handledStructure)
	{
		if(instance == null)
		{
			instance = new UsingVisitor();
		}
		instance.handledStructure = handledStructure;
		
		return instance;
	}
	
	private DataAbstraction handledStructure;
}
