package com.allenex.infusion.gui.loadlistener;

import com.allenex.memoria.core.System;
import com.allenex.metameta.utils.links.ILinkVisitor;

/**
 * Told when the model of a project has been built.
 */
public interface ILoadProjectListener {

	void finished(System system, ILinkVisitor linkVisitor, Status status);
}
