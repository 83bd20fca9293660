/*
 * Gives each model element a stable anchor id, numbered in order of first request, from a static
 * map that clearLinksMap resets.
 */
package com.allenex.metameta.abstractions.managers;

import com.allenex.memoria.core.ModelElement;

import java.util.HashMap;
import java.util.Map;

/**
 * The anchors that pages link elements by.
 */
public class ResourceManager {

	private static final Map<ModelElement, String> links = new HashMap<ModelElement, String>();

	public static String getLink(ModelElement element) {
		// Size is read before insertion, so the first element gets "e1" and the second "e2".
		return links.computeIfAbsent(element, e -> "e" + (links.size() + 1));
	}

	public static void clearLinksMap() {
		links.clear();
	}
}
