package com.allenex.infusion.util;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor that prints its tasks to the console.
 */
public class ConsoleMonitor extends NullProgressMonitor {

	@Override
	public void beginTask(String name, int totalWork) {
		setTaskName(name);
	}

	@Override
	public void setTaskName(String name) {
		java.lang.System.out.println(name);
	}

	@Override
	public void done() {
		java.lang.System.out.println("Done.");
	}
}
