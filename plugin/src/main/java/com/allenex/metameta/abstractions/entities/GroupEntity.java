/*
 * A named list of model elements that derives new groups without changing itself: union merges two
 * groups, applyFilter keeps the elements that a filter registered on the MetaModel singleton
 * accepts, and getProperty maps each element through a registered property into a PropertyGroup.
 * The constructor keeps the given list as it is, and each derived group gets a new list.
 */
package com.allenex.metameta.abstractions.entities;

import com.allenex.memoria.core.NamedModelElement;
import com.allenex.metameta.metamodel.MetaModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

/**
 * A group of model entities.
 */
public class GroupEntity {

	private final String name;

	private final List<NamedModelElement> elements;

	public GroupEntity(String name, List<NamedModelElement> elements) {
		this.name = name;
		this.elements = elements;
	}

	public String getName() {
		return name;
	}

	public List<NamedModelElement> getElements() {
		return elements;
	}

	public int size() {
		return elements.size();
	}

	public GroupEntity union(GroupEntity other) {
		// LinkedHashSet keeps this group's order, appends only the other group's new elements and
		// drops duplicates by equals; e.g. [f, g] with [g, h] gives [f, g, h] named "A & B".
		LinkedHashSet<NamedModelElement> all = new LinkedHashSet<NamedModelElement>(elements);
		all.addAll(other.elements);
		return new GroupEntity(name + " & " + other.name, new ArrayList<NamedModelElement>(all));
	}

	/**
	 * The entities that the registered filter of this name accepts.
	 */
	public GroupEntity applyFilter(String filterName) {
		// A name with no registered filter gives null here, so test throws NullPointerException
		// unless the group is empty.
		Predicate<NamedModelElement> filter = MetaModel.instance().getFilter(filterName);
		List<NamedModelElement> kept = new ArrayList<NamedModelElement>();
		for (NamedModelElement element : elements) {
			if (filter.test(element)) {
				kept.add(element);
			}
		}
		// The result is named after the filter, not after this group.
		return new GroupEntity(filterName, kept);
	}

	/**
	 * The values of the registered property of this name, one per entity.
	 */
	public PropertyGroup getProperty(String propertyName) {
		List<Double> values = new ArrayList<Double>();
		for (NamedModelElement element : elements) {
			// The property is looked up again for each element, and its values keep the group's
			// order.
			values.add(MetaModel.instance().getProperty(propertyName).apply(element));
		}
		return new PropertyGroup(values);
	}
}
