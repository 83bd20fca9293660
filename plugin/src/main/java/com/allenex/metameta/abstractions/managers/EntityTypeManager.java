package com.allenex.metameta.abstractions.managers;

/**
 * The entity types that model elements are marked with, by name ("entity", "file").
 */
public class EntityTypeManager {

	public static String getEntityTypeForName(String name) {
		return name;
	}
}
