package com.allenex.builder.jdt;

import com.allenex.util.configurator.DirectoryFileFilter;

import java.io.File;
import java.io.FileFilter;

public class SourceCodeDirectoryFileFilter implements FileFilter {
	private final JavaFileFilter javaFileFilter = new JavaFileFilter();
	private final DirectoryFileFilter directoryFileFilter = new DirectoryFileFilter();

	/**
	 * Accept only visible directories that can be read and written to which
	 * contain Java files, either directly or in any of their sub-directories.
	 * 
	 * @param file
	 *            the file to be accepted
	 * @return true if the file matches, false otherwise
	 */
	@Override
	public boolean accept(File file) {
		// Hidden, unreadable or read-only directories are rejected before any recursive scan.
		if (file.isDirectory() && file.canRead() && file.canWrite()
				&& !file.isHidden()) {
			return containsJavaFiles(file);
		} else {
			return false;
		}
	}

	/**
	 * Depth-first search that stops at the first .java file found. Sub-directories are searched
	 * only when this level has none.
	 */
	private boolean containsJavaFiles(final File file) {
		if (file.listFiles(javaFileFilter).length > 0) {
			return true;
		} else {
			File[] directories = file.listFiles(directoryFileFilter);
			for (File dir : directories) {
				if (containsJavaFiles(dir)) {
					return true;
				}
			}
			return false;
		}
	}

}
