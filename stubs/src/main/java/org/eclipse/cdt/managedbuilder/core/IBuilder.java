/*
 * STAND-IN for CDT managed build's IBuilder (org.eclipse.cdt.managedbuilder.core): the managed-build switch
 * the importer turns off. Nothing is built by the stand-in.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {

	void setManagedBuildOn(boolean on);

	boolean isManagedBuildOn();
}
