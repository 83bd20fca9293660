package com.allenex.infusion.wizard.subsystems;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A folder of the source folder, known by its path relative to the source folder.
 */
public class FolderElement {

	/**
	 * The source folder, which relative paths start from; its own relative path is empty.
	 */
	public static String rootPath;

	private final String relativePath;

	public FolderElement(File file) {
		this(file, true);
	}

	/**
	 * With saveRoot, a folder becomes the new rootPath when there is none yet or it lies outside
	 * the current one.
	 */
	public FolderElement(File file, boolean saveRoot) {
		Path path = file.getAbsoluteFile().toPath();
		if (saveRoot && (rootPath == null || !path.startsWith(Paths.get(rootPath)))) {
			rootPath = path.toString();
		}
		relativePath = Paths.get(rootPath).relativize(path).toString();
	}

	public String getRelativePath() {
		return relativePath;
	}

	public String toString() {
		return relativePath.length() == 0 ? "." : relativePath;
	}
}
