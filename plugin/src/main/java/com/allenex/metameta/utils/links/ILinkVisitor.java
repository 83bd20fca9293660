package com.allenex.metameta.utils.links;

import com.allenex.memoria.core.NamedModelElement;

/**
 * Makes the link to an element that a page shows.
 */
public interface ILinkVisitor {

	String visit(NamedModelElement element);
}
