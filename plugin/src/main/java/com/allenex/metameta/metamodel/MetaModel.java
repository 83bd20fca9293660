/*
 * Holds the current model as a process-wide singleton that instance() creates lazily: the system,
 * its language and project type, and name-keyed registries of groups, element properties and
 * filters that GroupEntity reads. closeMetaModel drops the instance, so the next instance() call
 * starts with empty registries. createFrom puts the builder on the current or a new instance and
 * then runs buildModel. The registries keep insertion order, and registering a name again replaces
 * its earlier entry.
 */
package com.allenex.metameta.metamodel;

import com.allenex.infusion.metamodel.MemoriaModelBuilder;
import com.allenex.memoria.core.NamedModelElement;
import com.allenex.memoria.core.System;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The current model: its builder, system, language and project type, and what the plug-ins
 * registered for it: groups of the system's entities, entity properties, filters and design
 * problems.
 */
public class MetaModel {

	/**
	 * Null until the first instance() call, and again after closeMetaModel.
	 */
	private static MetaModel instance;

	private final Map<String, Function<System, List<NamedModelElement>>> groups = new LinkedHashMap<String, Function<System, List<NamedModelElement>>>();

	private final Map<String, Function<NamedModelElement, Double>> properties = new LinkedHashMap<String, Function<NamedModelElement, Double>>();

	private final Map<String, Predicate<NamedModelElement>> filters = new LinkedHashMap<String, Predicate<NamedModelElement>>();

	/**
	 * Names of filters flagged as design problems, in registration order; a name flagged twice is
	 * listed twice.
	 */
	private final List<String> designProblems = new ArrayList<String>();

	private MemoriaModelBuilder builder;

	private System system;

	private Languages language;

	private ProjectType projectType;

	public static MetaModel instance() {
		if (instance == null) {
			instance = new MetaModel();
		}
		return instance;
	}

	public static void closeMetaModel() {
		instance = null;
	}

	/**
	 * Same as the three-argument form with lightweight set to false.
	 */
	public static void createFrom(MemoriaModelBuilder builder, String path) throws Exception {
		createFrom(builder, path, false);
	}

	/**
	 * Makes the metamodel of the system that the builder builds from the sources at path.
	 */
	public static void createFrom(MemoriaModelBuilder builder, String path, boolean lightweight) throws Exception {
		// instance() creates a metamodel if none exists, so the builder is stored before
		// buildModel runs.
		instance().builder = builder;
		builder.buildModel();
	}

	public System getSystem() {
		return system;
	}

	public void setSystem(System system) {
		this.system = system;
	}

	/**
	 * False while no language is set, since the field starts null.
	 */
	public boolean isC() {
		return language == Languages.TYPE_C;
	}

	public void setLanguage(Languages language) {
		this.language = language;
	}

	public void setProjectType(ProjectType projectType) {
		this.projectType = projectType;
	}

	public void addGroup(String name, Function<System, List<NamedModelElement>> group) {
		groups.put(name, group);
	}

	public Map<String, Function<System, List<NamedModelElement>>> getGroups() {
		return groups;
	}

	public void addProperty(String name, Function<NamedModelElement, Double> property) {
		properties.put(name, property);
	}

	/**
	 * Null for an unregistered name; GroupEntity.getProperty applies the result without a check.
	 */
	public Function<NamedModelElement, Double> getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * The filter replaces any earlier one of that name; designProblem true also appends the name
	 * to designProblems.
	 */
	public void addFilter(String name, Predicate<NamedModelElement> filter, boolean designProblem) {
		filters.put(name, filter);
		if (designProblem) {
			designProblems.add(name);
		}
	}

	public Predicate<NamedModelElement> getFilter(String name) {
		return filters.get(name);
	}

	/**
	 * Returns the live list itself, so callers see later additions.
	 */
	public List<String> getDesignProblems() {
		return designProblems;
	}
}
