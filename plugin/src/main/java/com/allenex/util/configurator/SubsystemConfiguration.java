package com.allenex.util.configurator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The subsystems of a system, by name, each with the folders (relative to the source folder) that
 * it is made of.
 */
public class SubsystemConfiguration {

	private final Map<String, List<String>> subsystems = new LinkedHashMap<String, List<String>>();

	public void addSubsystem(String name, List<String> folders) {
		subsystems.put(name, folders);
	}

	public Map<String, List<String>> getSubsystems() {
		return subsystems;
	}
}
