/*
 * Collects the global functions and variables found in one file, each list kept free of duplicates
 * in insertion order.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The global functions and variables of one file.
 */
public class Module extends ModelElement {

	private final File file;

	private final List<GlobalFunction> functions = new ArrayList<GlobalFunction>();

	private final List<GlobalVariable> variables = new ArrayList<GlobalVariable>();

	public Module(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void addFunction(GlobalFunction function) {
		// Duplicates are found by equals, so adding an equal function twice keeps one entry.
		if (!functions.contains(function)) {
			functions.add(function);
		}
	}

	/**
	 * Returns the live list, so adding through it skips the duplicate check.
	 */
	public List<GlobalFunction> getFunctions() {
		return functions;
	}

	public void addVariable(GlobalVariable variable) {
		if (!variables.contains(variable)) {
			variables.add(variable);
		}
	}

	public List<GlobalVariable> getVariables() {
		return variables;
	}
}
