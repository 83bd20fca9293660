/*
 * Removes ignored chains from the lists that SuffixTreeProcessor attached to entities, matching
 * each chain's name exactly.
 */
package com.allenex.duplication;

import com.allenex.memoria.core.NamedModelElement;
import com.allenex.metameta.abstractions.entities.GroupEntity;

import java.util.List;

public class DuplicationUtil {

	/**
	 * Drops from the group's entities the duplication chains that the ignore rules name.
	 */
	@SuppressWarnings("unchecked")
	public static void ignoreCodeFragments(List<String> ignoredChains, GroupEntity group, Parameters parameters) {
		// A null list removes nothing.
		if (ignoredChains == null) {
			return;
		}
		for (NamedModelElement entity : group.getElements()) {
			// Each entity needs a DUPLICATION list from attachResultsToMethods; lists are edited
			// in place.
			List<DuplicationChain> chains = (List<DuplicationChain>) entity.getResult(SuffixTreeProcessor.DUPLICATION);
			chains.removeIf(chain -> ignoredChains.contains(chain.getName()));
		}
	}
}
