/*
 * STAND-IN for CDT managed build's ManagedBuildManager (org.eclipse.cdt.managedbuilder.core, served by no
 * registry): only the id of the configuration data provider, which the stand-in bundle's plugin.xml
 * registers (on CDT's CDefaultConfigurationDataProvider).
 */
package org.eclipse.cdt.managedbuilder.core;

public class ManagedBuildManager {

	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";

	private ManagedBuildManager() {
	}
}
