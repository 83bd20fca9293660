/*
 * Models a source file. Its type and include lists reject duplicates, its method definitions allow
 * them, and its module is created with it. A single placeholder file with statute 3 serves
 * unresolved elements. The text is read from disk on first use.
 */
package com.allenex.memoria.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A source file: its path, the types it declares, its module of global functions and variables,
 * the method definitions it holds and the files it includes.
 */
public class File extends NamedModelElement implements TypeContainer {

	private static File unknownFile;

	private final String path;

	private final List<Type> types = new ArrayList<Type>();

	private final List<File> usedIncludes = new ArrayList<File>();

	private final List<Method> methodDefinitions = new ArrayList<Method>();

	private final Module module = new Module(this);

	private Package thePackage;

	private int numberOfLines;

	private int numberOfChars;

	private String text;

	public File(String path, String name) {
		super(name);
		this.path = path;
	}

	/**
	 * Made on the first request and reused, so every unresolved element shares this file.
	 */
	public static File getUnknownFile() {
		if (unknownFile == null) {
			unknownFile = new File("", "<unknown>");
			unknownFile.setStatute(3);
		}
		return unknownFile;
	}

	public String getPath() {
		return path;
	}

	public void addType(Type type) {
		if (!types.contains(type)) {
			types.add(type);
		}
	}

	public List<Type> getTypes() {
		return types;
	}

	public void addUsedInclude(File file) {
		if (!usedIncludes.contains(file)) {
			usedIncludes.add(file);
		}
	}

	/**
	 * No duplicate check here, unlike addType and addUsedInclude, so a method added twice is
	 * listed twice.
	 */
	public void addMethodDefinition(Method method) {
		methodDefinitions.add(method);
	}

	public List<Method> getMethodDefinitions() {
		return methodDefinitions;
	}

	public Module getModule() {
		return module;
	}

	public Package getPackage() {
		return thePackage;
	}

	public void setPackage(Package thePackage) {
		this.thePackage = thePackage;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
	}

	public int getNumberOfLines() {
		return numberOfLines;
	}

	public void setNumberOfChars(int numberOfChars) {
		this.numberOfChars = numberOfChars;
	}

	/**
	 * The file's content, read once from its path; null when it cannot be read.
	 */
	public String getText() {
		// The cache rests on text being non-null. A failed read leaves it null, so each later call
		// tries again. A null or empty path skips the read and returns null.
		if (text == null && path != null && path.length() > 0) {
			try {
				// Bytes are decoded with the platform default charset.
				text = new String(Files.readAllBytes(Paths.get(path)));
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}
		return text;
	}
}
