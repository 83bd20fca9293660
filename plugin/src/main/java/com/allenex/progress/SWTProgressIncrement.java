/*
 * Adapts IProgressIncrement to an Eclipse IProgressMonitor: beginTask passes through, each
 * increment reports one unit of work, and each child wraps a SubMonitor made from the same
 * monitor.
 */
package com.allenex.progress;

import com.allenex.metameta.utils.IProgressIncrement;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Reports progress to an Eclipse progress monitor.
 */
public class SWTProgressIncrement implements IProgressIncrement {

	private final IProgressMonitor monitor;

	public SWTProgressIncrement(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void beginTask(String name, int totalWork) {
		monitor.beginTask(name, totalWork);
	}

	public IProgressIncrement createChild(int work) {
		// SubMonitor.convert gives the child its own scale of work units on top of this monitor.
		return new SWTProgressIncrement(SubMonitor.convert(monitor, work));
	}

	public void increment() {
		monitor.worked(1);
	}

	public Object getObject() {
		return monitor;
	}
}
