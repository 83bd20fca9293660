package com.allenex.infusion.wizard.subsystems;

import java.util.List;

/**
 * A subsystem as the wizard defines it: a name and the folders it is made of.
 */
public class Subsystem {

	private final String name;

	private final List<FolderElement> elements;

	public Subsystem(String name, List<FolderElement> elements) {
		this.name = name;
		this.elements = elements;
	}

	public String getName() {
		return name;
	}

	public List<FolderElement> getElements() {
		return elements;
	}

	public String toString() {
		return name + " " + elements;
	}
}
