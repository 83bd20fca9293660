package com.allenex.metameta.metamodel;

/**
 * What kind of application loads the model.
 */
public class Loader {

	public enum ApplicationType {
		UI_APPLICATION
	}
}
