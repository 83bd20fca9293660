package com.allenex.memoria.core;

/**
 * The character range of an element's name in its file.
 */
public class NameRange {

	private final int start;

	private final int end;

	public NameRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
