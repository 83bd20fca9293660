/*
 * Works out a Java classpath for an Eclipse project by walking all of its resources in the
 * constructor. For each .java file it reads the declared package with a regex, and the folder that
 * many levels above the file becomes a source folder. getClasspath returns those folders in the
 * order found, as source entries, followed by one library entry for the running JRE's jrt-fs.jar.
 * The output location is the project's bin folder.
 */
package org.eclipse.jdt.internal.ui.wizards;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Detects the classpath of a project from its sources, with the JDT core alone: each folder
 * that is the root of the package declared by a .java file below it is a source folder; the
 * running JRE is the library.
 */
public class UpgradedClassPathDetector {

	/**
	 * MULTILINE lets ^ match at any line start, so a package line after a header comment is still
	 * found; "package a.b.c;" captures "a.b.c".
	 */
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

	/**
	 * LinkedHashSet lists each folder once, in the order it was first found.
	 */
	private final Set<IPath> sourceFolders = new LinkedHashSet<IPath>();

	private final IProject project;

	public UpgradedClassPathDetector(IProject project, IProgressMonitor monitor) throws CoreException {
		this.project = project;
		// Returning true for every resource makes the walk go into all folders.
		project.accept(resource -> {
			if (resource.getType() == IResource.FILE && "java".equals(resource.getFileExtension())) {
				addSourceFolder((IFile) resource);
			}
			return true;
		});
	}

	private void addSourceFolder(IFile file) {
		IContainer root = file.getParent();
		try {
			Matcher matcher = PACKAGE.matcher(Files.readString(file.getLocation().toFile().toPath()));
			// With no package declaration, root stays the file's own folder, as in the default
			// package.
			if (matcher.find()) {
				// One parent step per package segment: src/a/b/A.java declaring a.b takes two
				// steps, b to a to src. The loop stops when the walk runs past the top of the tree
				// and root becomes null.
				for (int i = matcher.group(1).split("\\.").length; i > 0 && root != null; i--) {
					root = root.getParent();
				}
			}
		} catch (IOException e) {
			// On a read failure root is still the file's folder, and that folder is added.
			e.printStackTrace();
		}
		// Null when the package has more segments than the file has ancestor folders; such a file
		// adds no source folder.
		if (root != null) {
			sourceFolders.add(root.getFullPath());
		}
	}

	public IClasspathEntry[] getClasspath() {
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
		for (IPath folder : sourceFolders) {
			entries.add(JavaCore.newSourceEntry(folder));
		}
		// The library path is java.home plus lib/jrt-fs.jar, with no source attachment.
		entries.add(JavaCore.newLibraryEntry(new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null));
		return entries.toArray(new IClasspathEntry[0]);
	}

	public IPath getOutputLocation() {
		return project.getFullPath().append("bin");
	}
}
