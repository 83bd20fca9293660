/*
 * Keeps the contents of a data abstraction in lists: ancestors and descendants, inheritance
 * relations, attributes, methods, inner types and annotation uses. The add methods for ancestors,
 * descendants, attributes, methods and types skip an element that contains already finds by
 * equals. Those lists therefore hold each element once, in first-add order. Relations and
 * annotation uses are appended without that check. Getters hand out the live lists.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A class, struct, union, enum or annotation: its members, inner types and inheritance.
 */
public class DataAbstraction extends ExplicitlyDefinedType implements TypeContainer {

	private final List<DataAbstraction> ancestors = new ArrayList<DataAbstraction>();

	private final List<DataAbstraction> descendants = new ArrayList<DataAbstraction>();

	private final List<InheritanceRelation> relations = new ArrayList<InheritanceRelation>();

	private final List<Attribute> attributes = new ArrayList<Attribute>();

	private final List<Method> methods = new ArrayList<Method>();

	private final List<Type> types = new ArrayList<Type>();

	private final List<AnnotationInstance> annotationInstances = new ArrayList<AnnotationInstance>();

	private Namespace namespace;

	private int numberOfLines;

	private boolean isStatic;

	public DataAbstraction(String name) {
		super(name);
	}

	/**
	 * Only this side changes; recording the link on the ancestor takes a separate addDescendant
	 * call.
	 */
	public void addAncestor(DataAbstraction ancestor) {
		if (!ancestors.contains(ancestor)) {
			ancestors.add(ancestor);
		}
	}

	public List<DataAbstraction> getAncestors() {
		return ancestors;
	}

	public void addDescendant(DataAbstraction descendant) {
		if (!descendants.contains(descendant)) {
			descendants.add(descendant);
		}
	}

	public List<DataAbstraction> getDescendants() {
		return descendants;
	}

	/**
	 * Both relation adders append to the one list, so the list does not record whether this
	 * abstraction is the ancestor or the descendant in a relation.
	 */
	public void addRelationAsAncestor(InheritanceRelation relation) {
		relations.add(relation);
	}

	public void addRelationAsDescendent(InheritanceRelation relation) {
		relations.add(relation);
	}

	public void addAttribute(Attribute attribute) {
		if (!attributes.contains(attribute)) {
			attributes.add(attribute);
		}
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void addMethod(Method method) {
		if (!methods.contains(method)) {
			methods.add(method);
		}
	}

	public List<Method> getMethods() {
		return methods;
	}

	public void addType(Type type) {
		if (!types.contains(type)) {
			types.add(type);
		}
	}

	public List<Type> getTypes() {
		return types;
	}

	public void addAnnotationInstance(AnnotationInstance annotationInstance) {
		annotationInstances.add(annotationInstance);
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
	}

	public void setStatic() {
		isStatic = true;
	}
}
