/*
 * Caches one rendered page string per model element in a static map that lives as long as the
 * class; reinitializeThePageCleaner empties it before a new model is built.
 */
package com.allenex.memoria.utils;

import com.allenex.memoria.core.ModelElement;

import java.util.HashMap;
import java.util.Map;

/**
 * The pages rendered for the elements of the current model.
 */
public class HtmlPageCleaner {

	private static final Map<ModelElement, String> pages = new HashMap<ModelElement, String>();

	public static String getPage(ModelElement element) {
		// Null for an element that never had a page put.
		return pages.get(element);
	}

	public static void putPage(ModelElement element, String page) {
		pages.put(element, page);
	}

	public static void reinitializeThePageCleaner() {
		pages.clear();
	}
}
