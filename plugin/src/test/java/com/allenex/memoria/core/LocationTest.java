/*
 * Checks that getLines widens a character range to the whole lines it touches and gives an empty
 * array for a file that cannot be read.
 */
package com.allenex.memoria.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationTest {

	@Test
	void linesAreTheWholeLinesOfTheRange(@TempDir Path dir) throws Exception {
		Path source = dir.resolve("a.c");
		String text = "int x;\nint f() {\n  return 1;\n}\n";
		Files.writeString(source, text);
		Location location = new Location(new File(source.toString(), "a.c"));
		// The range starts mid-line at f(), yet the expected first line is all of "int f() {", so
		// the start is widened back to the line start.
		location.setStartChar(text.indexOf("f()"));
		location.setEndChar(text.lastIndexOf('}') + 1);
		assertArrayEquals(new String[] { "int f() {", "  return 1;", "}" }, location.getLines());

		// This file is never written, so reading it fails; setting the end to 5 shows that even a
		// non-empty range yields no lines.
		Location unreadable = new Location(new File(dir.resolve("missing.c").toString(), "missing.c"));
		unreadable.setEndChar(5);
		assertEquals(0, unreadable.getLines().length);
	}
}
