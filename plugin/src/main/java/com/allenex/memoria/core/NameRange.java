package com.allenex.memoria.core;

import java.io.Serializable;

/**
 * The character range of an element's name in its file.
 */
public class NameRange implements Serializable {

	private static final long serialVersionUID = 1L;


	private final int start;

	private final int end;

	public NameRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
