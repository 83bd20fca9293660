/*
 * STAND-IN for CDT managed build's ManagedProject: holds the CDT project description it was made for.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;

public class ManagedProject {

	private final ICProjectDescription description;

	public ManagedProject(ICProjectDescription description) {
		this.description = description;
	}

	public ICProjectDescription getProjectDescription() {
		return description;
	}
}
