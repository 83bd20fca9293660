/*
 * Marks a character range in a model File and can return the source lines that the range covers.
 * The receiver kind is optional and is null when the one-argument constructor is used.
 */
package com.allenex.memoria.core;

import java.io.Serializable;

/**
 * A character range in a file.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;


	public enum Kind {
		NO_RECEIVER, THIS_SUPER_RECEIVER, UNKNOWN_RECEIVER
	}

	private static Location unknownLocation;

	private final File file;

	private final Kind kind;

	private int startChar;

	private int endChar;

	public Location(File file) {
		this(file, null);
	}

	public Location(File file, Kind kind) {
		this.file = file;
		this.kind = kind;
	}

	public static Location getUnknownLocation() {
		// The shared unknown location is made on first use and then reused, so later callers get
		// the same instance.
		if (unknownLocation == null) {
			unknownLocation = new Location(File.getUnknownFile());
		}
		return unknownLocation;
	}

	public File getFile() {
		return file;
	}

	public Kind getKind() {
		return kind;
	}

	public int getStartChar() {
		return startChar;
	}

	public void setStartChar(int startChar) {
		this.startChar = startChar;
	}

	public int getEndChar() {
		return endChar;
	}

	public void setEndChar(int endChar) {
		this.endChar = endChar;
	}

	/**
	 * The lines of the file this location spans, or none when the file cannot be read.
	 */
	public String[] getLines() {
		String text = file == null ? null : file.getText();
		// A range that is empty, inverted, negative at the start or past the end of the text gives
		// an empty array rather than an exception.
		if (text == null || startChar < 0 || endChar > text.length() || startChar >= endChar) {
			return new String[0];
		}
		// Starts at the beginning of the line holding startChar. With text "ab\ncd" and startChar
		// 4, lastIndexOf finds '\n' at 2, so from is 3 and the first line is the whole "cd". With
		// startChar 0 the search starts at -1 and returns -1, so from is 0.
		int from = text.lastIndexOf('\n', startChar - 1) + 1;
		return text.substring(from, endChar).split("\r\n|\r|\n");
	}
}
