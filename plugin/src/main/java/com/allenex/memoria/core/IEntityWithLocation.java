/*
 * Lets model elements that have a source location, such as Method, be handled alike.
 */
package com.allenex.memoria.core;

public interface IEntityWithLocation {

	Location getLocation();
}
