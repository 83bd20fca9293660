/*
 * Removes from disk each top-level folder of the workspace location that has no project of the
 * same name. Folders whose names start with a dot are skipped.
 */
package com.allenex.infusion.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.resources.IWorkspaceRoot;

/**
 * Deletes the folders in the workspace location that belong to no project.
 */
public class WorkspaceDeletor {

	public void deleteAllRemainingFolders(IWorkspaceRoot root) throws IOException {
		File[] folders = root.getLocation().toFile().listFiles(File::isDirectory);
		// listFiles gives null when the location cannot be listed; then nothing is deleted.
		if (folders == null) {
			return;
		}
		for (File folder : folders) {
			if (!folder.getName().startsWith(".") && !root.getProject(folder.getName()).exists()) {
				try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
					// Reverse order puts each path after its children, so every folder is empty by
					// the time it is deleted; failed deletes are ignored.
					paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
				}
			}
		}
	}
}
