/*
 * Supplies a link visitor on demand; a constructor reference such as HtmlLinkVisitor::new fits it.
 */
package com.allenex.infusion.plugins.util;

import com.allenex.metameta.utils.links.ILinkVisitor;

public interface ILinkVisitorProvider {

	ILinkVisitor getLinkVisitor();
}
