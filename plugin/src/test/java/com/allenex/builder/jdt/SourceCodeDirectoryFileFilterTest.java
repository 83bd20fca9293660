/*
 * Checks which folders the source-code directory filter accepts. src is accepted through
 * src/a/b/A.java, two levels down. doc, whose subfolder holds only A.JAVA and readme.txt, is
 * refused. The hidden folder is refused even though it holds B.java. A .java file is refused
 * because it is not a directory.
 */
package com.allenex.builder.jdt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceCodeDirectoryFileFilterTest {

	@TempDir
	Path root;

	@Test
	void acceptsOnlyVisibleDirectoriesWithJavaFilesAtAnyDepth() throws Exception {
		SourceCodeDirectoryFileFilter filter = new SourceCodeDirectoryFileFilter();
		Path deep = Files.createDirectories(root.resolve("src/a/b"));
		Files.writeString(deep.resolve("A.java"), "class A {}");
		Path other = Files.createDirectories(root.resolve("doc/x"));
		Files.writeString(other.resolve("A.JAVA"), "");
		Files.writeString(other.resolve("readme.txt"), "");
		Path hidden = Files.createDirectories(root.resolve(".hidden"));
		Files.writeString(hidden.resolve("B.java"), "class B {}");

		assertTrue(filter.accept(root.resolve("src").toFile()));
		assertFalse(filter.accept(root.resolve("doc").toFile()));
		assertFalse(filter.accept(hidden.toFile()));
		// A regular file is refused even though its name ends in .java.
		assertFalse(filter.accept(new File(deep.toFile(), "A.java")));
	}
}
