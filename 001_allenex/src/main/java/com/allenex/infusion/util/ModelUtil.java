package com.allenex.infusion.util;

import com.allenex.metameta.metamodel.MetaModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.eclipse.core.resources.IFolder;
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
	 * Links the folder at path into the project, under the folder's own name.
	 */
	public void addLinkToFolder(IWorkspace workspace, IProject project, String path) throws CoreException {
		Path location = new Path(path);
		IFolder folder = project.getFolder(location.lastSegment());
		folder.createLink(location, IResource.NONE, new NullProgressMonitor());
	}
}
