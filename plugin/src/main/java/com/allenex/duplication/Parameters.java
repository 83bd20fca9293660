package com.allenex.duplication;

/**
 * The thresholds of the duplication search: a chain of exact chunks is significant from
 * minimumLength lines on; a chunk counts from minimumExactChunk equal lines on; chunks join one
 * chain across at most maximumLineBias other lines.
 */
public class Parameters {

	final int minimumLength;

	final int maximumLineBias;

	final int minimumExactChunk;

	final boolean withinEntity;

	public Parameters(int minimumLength, int maximumLineBias, int minimumExactChunk, boolean withinEntity) {
		this.minimumLength = minimumLength;
		this.maximumLineBias = maximumLineBias;
		this.minimumExactChunk = minimumExactChunk;
		this.withinEntity = withinEntity;
	}
}
