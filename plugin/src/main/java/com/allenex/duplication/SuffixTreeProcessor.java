/*
 * Compares the normalized lines of each pair of a group's entities and attaches the duplication
 * chains found to both. setParams must precede run, since chains reads the thresholds. run fills a
 * per-entity map that attachResultsToMethods then stores under DUPLICATION.
 */
package com.allenex.duplication;

import com.allenex.memoria.core.NamedModelElement;
import com.allenex.metameta.abstractions.entities.GroupEntity;
import com.allenex.metameta.utils.IProgressIncrement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches the code of a group's entities (their source lines, trimmed, blank lines left out) for
 * duplication chains between two entities.
 */
public class SuffixTreeProcessor {

	public static final String DUPLICATION = "Duplication";

	private final List<NamedModelElement> entities;

	private final IProgressIncrement progress;

	/**
	 * Insertion order follows the entity list; run gives every entity a list, empty when it shares
	 * no chain.
	 */
	private final Map<NamedModelElement, List<DuplicationChain>> results = new LinkedHashMap<NamedModelElement, List<DuplicationChain>>();

	private Parameters params;

	public SuffixTreeProcessor(GroupEntity group, IProgressIncrement progress) {
		this.entities = group.getElements();
		this.progress = progress;
	}

	public int getNumberOfEntities() {
		return entities.size();
	}

	public void setParams(Parameters params) {
		this.params = params;
	}

	public void run() {
		List<String[]> code = new ArrayList<String[]>();
		for (NamedModelElement entity : entities) {
			List<String> lines = new ArrayList<String>();
			for (String line : entity.getLocation().getLines()) {
				// Kept lines are numbered from 0, so chain line numbers count non-blank lines, not
				// source lines.
				if (line.trim().length() > 0) {
					lines.add(line.trim());
				}
			}
			code.add(lines.toArray(new String[0]));
			results.put(entity, new ArrayList<DuplicationChain>());
		}
		// Each unordered pair is compared once and each chain is shared by both entities' lists;
		// progress advances once per entity.
		for (int a = 0; a < entities.size(); a++) {
			for (int b = a + 1; b < entities.size(); b++) {
				for (DuplicationChain chain : chains(entities.get(a), code.get(a), entities.get(b), code.get(b))) {
					results.get(entities.get(a)).add(chain);
					results.get(entities.get(b)).add(chain);
				}
			}
			if (progress != null) {
				progress.increment();
			}
		}
	}

	/**
	 * Exact chunks are runs of equal lines on one diagonal; a chunk continues the chain whose last
	 * chunk ends at most maximumLineBias lines before it in both entities.
	 */
	private List<DuplicationChain> chains(NamedModelElement first, String[] a, NamedModelElement second, String[] b) {
		List<int[]> chunks = new ArrayList<int[]>();
		for (int i = 0; i < a.length; i++) {
			for (int j = 0; j < b.length; j++) {
				// Skips starts inside a run already measured on this diagonal, so each maximal run
				// is recorded once: for equal [x,y,z] and [x,y,z], (0,0) gives 3 and (1,1) is
				// skipped.
				if (i > 0 && j > 0 && a[i - 1].equals(b[j - 1])) {
					continue;
				}
				int length = 0;
				while (i + length < a.length && j + length < b.length && a[i + length].equals(b[j + length])) {
					length++;
				}
				if (length >= params.minimumExactChunk) {
					chunks.add(new int[] { i, j, length });
				}
			}
		}
		List<int[]> chains = new ArrayList<int[]>();
		// Chains hold {startA, startB, endA, endB} with exclusive ends. A chain ending at 10 and
		// 12 takes a chunk starting at 11 and 14 when maximumLineBias is at least 2; if several
		// chains fit, the last wins.
		for (int[] chunk : chunks) {
			int[] continued = null;
			for (int[] chain : chains) {
				int gapA = chunk[0] - chain[2], gapB = chunk[1] - chain[3];
				if (gapA >= 0 && gapB >= 0 && gapA <= params.maximumLineBias && gapB <= params.maximumLineBias) {
					continued = chain;
				}
			}
			if (continued == null) {
				chains.add(new int[] { chunk[0], chunk[1], chunk[0] + chunk[2], chunk[1] + chunk[2] });
			} else {
				continued[2] = chunk[0] + chunk[2];
				continued[3] = chunk[1] + chunk[2];
			}
		}
		List<DuplicationChain> result = new ArrayList<DuplicationChain>();
		for (int[] chain : chains) {
			// Length counts first-entity lines and includes bridged gaps: chunks 0..5 and 7..12
			// joined give 12.
			if (chain[2] - chain[0] >= params.minimumLength) {
				result.add(new DuplicationChain(first, chain[0], second, chain[1], chain[2] - chain[0]));
			}
		}
		return result;
	}

	/**
	 * Records on each entity the chains it takes part in.
	 */
	public void attachResultsToMethods() {
		for (Map.Entry<NamedModelElement, List<DuplicationChain>> entry : results.entrySet()) {
			entry.getKey().setResult(DUPLICATION, entry.getValue());
		}
	}
}
