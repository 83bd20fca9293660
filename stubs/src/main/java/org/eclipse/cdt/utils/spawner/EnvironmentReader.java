/*
 * STAND-IN for CDT's org.eclipse.cdt.utils.spawner.EnvironmentReader (left out of the joern CDT jar): the
 * process environment, which CDT's environment variable supplier reads.
 */
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

public class EnvironmentReader {

	private EnvironmentReader() {
	}

	public static Properties getEnvVars() {
		Properties properties = new Properties();
		properties.putAll(System.getenv());
		return properties;
	}

	public static String getEnvVar(String name) {
		return System.getenv(name);
	}
}
