/*
 * Holds parser settings: a list of source paths and, keyed by source path, that path's include
 * paths and its macro name-to-value definitions. Getters hand out the live collections, which
 * subclasses fill in updateConfig.
 */
package com.allenex.memoria.importer.cdt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractProjectConfig {

	private List<String> sourcePaths = new ArrayList<String>();

	private Map<String, List<String>> includePathsMap = new HashMap<String, List<String>>();

	private Map<String, Map<String, String>> macroDefsMap = new HashMap<String, Map<String, String>>();

	public List<String> getSourcePaths() {
		return sourcePaths;
	}

	public Map<String, List<String>> getIncludePathsMap() {
		return includePathsMap;
	}

	public Map<String, Map<String, String>> getMacroDefsMap() {
		return macroDefsMap;
	}

	public abstract void updateConfig();
}
