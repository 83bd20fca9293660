/*
 * A plain ArrayList of model elements under its own type name, with no added behaviour.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;

public class ModelElementList extends ArrayList<ModelElement> {

	private static final long serialVersionUID = 1L;
}
