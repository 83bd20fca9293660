/*
 * Counts, for each entity of the current system, the design problems stored in its results and
 * keeps the counts in one shared, insertion-ordered map. updateSeverityMap rebuilds the map, and
 * getSeverities hands out that same map without a copy.
 */
package com.allenex.infusion.plugins.util;

import com.allenex.memoria.core.NamedModelElement;
import com.allenex.metameta.metamodel.MetaModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The severity of each entity of the current system that has design problems: how many it has.
 */
public class SeverityMap {

	private static SeverityMap instance;

	private final Map<NamedModelElement, Integer> severities = new LinkedHashMap<NamedModelElement, Integer>();

	public static SeverityMap getInstance() {
		if (instance == null) {
			instance = new SeverityMap();
		}
		return instance;
	}

	public void updateSeverityMap() {
		severities.clear();
		for (NamedModelElement entity : MetaModel.instance().getSystem().getEntities()) {
			List<?> problems = (List<?>) entity.getResult(DesignFlawInAdvanceComputer.DESIGN_PROBLEMS);
			// Entities with no result or an empty list get no entry, so every count kept is at
			// least one.
			if (problems != null && !problems.isEmpty()) {
				severities.put(entity, problems.size());
			}
		}
	}

	public Map<NamedModelElement, Integer> getSeverities() {
		return severities;
	}
}
