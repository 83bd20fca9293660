package com.allenex.infusion.util;

import com.allenex.metameta.metamodel.MetaModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class ModelUtil {

	/**
	 * Saves the current system with its analysis results to the file at path.
	 */
	public void createDat(String path, boolean compressed) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(MetaModel.instance().getSystem());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Links the folder or file at path into the project, under its own name. A name that the project already
	 * holds (e.g. its own .project) is printed and left out; every other link error reaches the caller.
	 */
	public void addLinkToFolder(IWorkspace workspace, IProject project, String path) throws CoreException {
		Path location = new Path(path);
		try {
			if (location.toFile().isDirectory()) {
				project.getFolder(location.lastSegment()).createLink(location, IResource.NONE, new NullProgressMonitor());
			} else {
				project.getFile(location.lastSegment()).createLink(location, IResource.NONE, new NullProgressMonitor());
			}
		} catch (CoreException e) {
			if (!project.exists(new Path(location.lastSegment()))) throw e;
			e.printStackTrace();
		}
	}
}
