/*
 * Collects a function's parameters in declaration order, three separate exception lists, contained
 * types, comment locations, body, return type and namespace. Every list here appends without
 * checking for duplicates.
 */
package com.allenex.memoria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A method or global function: signature, body, exceptions and comments.
 */
public class Function extends NamedModelElement implements TypeContainer {

	private final List<Parameter> parameters = new ArrayList<Parameter>();

	/**
	 * The three exception lists are kept apart, and nothing here merges them.
	 */
	private final List<Class> exceptions = new ArrayList<Class>();

	private final List<Class> throwedExceptions = new ArrayList<Class>();

	private final List<Class> catchedExceptions = new ArrayList<Class>();

	private final List<Type> types = new ArrayList<Type>();

	/**
	 * Not final, because setComments replaces the whole list with the caller's own list, assigned
	 * as given.
	 */
	private List<Location> comments = new ArrayList<Location>();

	private FunctionBody functionBody;

	private Type returnType;

	private Namespace namespace;

	private boolean isStatic;

	public Function(String name) {
		super(name);
	}

	public void addParameter(Parameter parameter) {
		parameters.add(parameter);
	}

	public List<Parameter> getParameterList() {
		return parameters;
	}

	public void addException(Class exception) {
		exceptions.add(exception);
	}

	public void addThrowedException(Class exception) {
		throwedExceptions.add(exception);
	}

	public void addCatchedException(Class exception) {
		catchedExceptions.add(exception);
	}

	public void addType(Type type) {
		types.add(type);
	}

	public void setComments(List<Location> comments) {
		this.comments = comments;
	}

	/**
	 * Null until setFunctionBody is called.
	 */
	public FunctionBody getBody() {
		return functionBody;
	}

	public void setFunctionBody(FunctionBody functionBody) {
		this.functionBody = functionBody;
	}

	public void setReturnType(Type returnType) {
		this.returnType = returnType;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	public void setStatic() {
		isStatic = true;
	}
}
