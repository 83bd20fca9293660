package com.allenex.memoria.core;

/**
 * A type declared by name: a class, typedef, primitive or function pointer.
 */
public class ExplicitlyDefinedType extends NamedModelElement implements Type {

	private File file;

	private TypeContainer scope;

	public ExplicitlyDefinedType(String name) {
		super(name);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public TypeContainer getScope() {
		return scope;
	}

	public void setScope(TypeContainer scope) {
		this.scope = scope;
	}
}
