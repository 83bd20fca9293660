package com.allenex.builder.jdt;

import java.io.File;
import java.io.FilenameFilter;

/**
 * JavaFileFilter is a file filter that accepts files ending in .java
 */
class JavaFileFilter implements FilenameFilter {
	@Override
	public boolean accept(final File dir, final String name) {
		// Case-sensitive suffix match, so "Foo.JAVA" is rejected; dir is ignored.
		return name.endsWith(".java");
	}

}
