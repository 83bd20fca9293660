/*
 * The two outcomes a build reports to its load listeners.
 */
package com.allenex.infusion.gui.loadlistener;

public enum Status {
	OK, ERROR
}
