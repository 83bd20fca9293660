/*
 * Keeps named stopwatches in static maps that all callers share, timed by the wall clock in
 * milliseconds.
 */
package com.allenex.infusion.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers: the time between enter and leave is added up under the name.
 */
public class Profiler {

	private static final Map<String, Long> started = new HashMap<String, Long>();

	private static final Map<String, Long> total = new HashMap<String, Long>();

	/**
	 * A second enter before leave overwrites the start, so the earlier interval is lost.
	 */
	public static void enter(String name) {
		started.put(name, java.lang.System.currentTimeMillis());
	}

	public static void leave(String name) {
		// Removing the start makes a leave without an enter, or a second leave, add nothing.
		Long start = started.remove(name);
		if (start != null) {
			total.merge(name, java.lang.System.currentTimeMillis() - start, Long::sum);
		}
	}

	public static void print(String name, String text) {
		// A name that was never left prints 0 ms.
		java.lang.System.out.println(name + text + total.getOrDefault(name, 0L) + " ms");
	}

	public static void reset(String name) {
		started.remove(name);
		total.remove(name);
	}
}
