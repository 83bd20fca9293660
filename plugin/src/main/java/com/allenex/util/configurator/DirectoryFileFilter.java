/*
 * A FileFilter that accepts exactly the paths that exist as directories.
 */
package com.allenex.util.configurator;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only.
 */
public class DirectoryFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
