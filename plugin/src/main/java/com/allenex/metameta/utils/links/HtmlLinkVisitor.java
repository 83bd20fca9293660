package com.allenex.metameta.utils.links;

import com.allenex.memoria.core.NamedModelElement;
import com.allenex.metameta.abstractions.managers.ResourceManager;

/**
 * Links an element by the anchor that the resource manager gives it.
 */
public class HtmlLinkVisitor implements ILinkVisitor {

	public String visit(NamedModelElement element) {
		return "<a href=\"#" + ResourceManager.getLink(element) + "\">" + element.getName() + "</a>";
	}
}
