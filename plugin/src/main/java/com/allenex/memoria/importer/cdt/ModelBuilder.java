/*
 * Builds a model of a C/C++ source folder by importing it into the Eclipse workspace as a CDT
 * project, waiting for the CDT indexer and then walking the project with a visitor. buildModel
 * creates a new model repository system, replaces any workspace project of the same name, sets up
 * indexing and converts the project to C++. It then calls joinIndexer before parseSystem, which
 * returns the system held by the repository. The monitor passed to buildModel is kept in a field
 * for getProgressIncrement.
 */
package com.allenex.memoria.importer.cdt;

import com.allenex.infusion.metamodel.IModelBuilder;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.Profiler;
import com.allenex.memoria.importer.cdt.visitors.SystemVisitor;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.io.InputStream;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;

public class ModelBuilder implements IModelBuilder 
{
	/**
	 * Stays null until buildModel has been called.
	 */
	private IProgressIncrement monitor;
	
	public com.allenex.memoria.core.System buildModel(Languages language, SubsystemConfiguration subsystemConfiguration, 
			String path, String cachePath, String additionalClassPath, InputStream ignoreRules, IProgressIncrement monitor) throws Exception {
			
		this.monitor = monitor;
		CCorePlugin.getDefault();
		CCorePlugin.getIndexManager().setDefaultIndexerId("org.eclipse.cdt.core.fastIndexer");

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

		// The name is the folder's last segment, so "/work/app" and "/work/app/" give "app".
		String projectName = new java.io.File(path).getName();
		IProject project = root.getProject(projectName);

		
		DefaultModelRepository modelRepository = DefaultModelRepository.getNewModelRepository();
		// The trailing separator is dropped, then the last segment is kept only if a separator
		// sits past index 0, so "/work/app/" gives "app" but "/app" stays "/app".
		String systemName = path;
		if (systemName.endsWith(java.io.File.separator)) {
			systemName = systemName.substring(0, systemName.length() - 1);
		}
		if (systemName.lastIndexOf(java.io.File.separator) > 0) {
			systemName = systemName.substring(systemName.lastIndexOf(java.io.File.separator) + 1, systemName.length());
		}
		modelRepository.createSystem(subsystemConfiguration,systemName);
		
		// The metamodel is set to C++ here whatever language argument is passed.
		MetaModel.instance().setLanguage(Languages.TYPE_CPP);
		
		// Passing false for deleteContent removes only the workspace entry, so the source files on
		// disk are kept and the project can be recreated over the same folder.
		project.delete(false, false, new NullProgressMonitor());	
		
		// create the project description		
		IProject newProjectHandle = root.getProject(projectName);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription workspaceDesc = workspace.getDescription();
		// With auto-building off, creating and converting the project does not start workspace
		// builds.
		workspaceDesc.setAutoBuilding(false);
		workspace.setDescription(workspaceDesc);

		IProjectDescription description = workspace.newProjectDescription(newProjectHandle.getName());
		// The project points at the source folder itself rather than a copy inside the workspace.
		description.setLocation(Path.fromOSString(path));
		IndexerPreferences.set(project, "indexAllFiles", "true"); //$NON-NLS-1$ //$NON-NLS-2$	         


		project = CCorePlugin.getDefault().createCProject(description, newProjectHandle, new NullProgressMonitor(), path);
	
	
		
		Profiler.enter("CDTindexer");
		System.out.println("Starting indexing phase.");
		
		
		// The lookup goes by name, so it finds the project just created only because both use
		// projectName.
		ICProject cProject = CoreModel.getDefault().getCModel().getCProject(projectName);
		CCorePlugin.getDefault();
		CCorePlugin.getIndexManager().setIndexerId(cProject,"org.eclipse.cdt.core.fastIndexer");

	
			CCorePlugin.getDefault().convertProjectFromCtoCC(project, new NullProgressMonitor());

			
			// The boolean result is ignored, so parsing goes ahead even when the wait was
			// cancelled or interrupted.
			joinIndexer(new NullProgressMonitor());
			Profiler.leave("CDTindexer");
			Profiler.print("CDTindexer", " took ");
			
			System.out.println("\nStarting parsing phase.");
			
		return parseSystem(cProject, monitor);
	}

	/**
	 * A CoreException is printed and handed on.
	 */
	private com.allenex.memoria.core.System parseSystem(ICProject project, IProgressIncrement monitor) throws CoreException{
		Profiler.enter("InFusionModel");
		try {			
			// A CoreException thrown here skips the profiler leave and print calls below.
			project.accept(SystemVisitor.instance(project.getElementName(), null));
		} catch (CoreException e) {
			e.printStackTrace();
			throw e;
		}
		Profiler.leave("InFusionModel");
		Profiler.print("InFusionModel", " took ");
		// This reads the current repository, which is expected to be the one buildModel created.
		return DefaultModelRepository.getModelRepository().getSystem();
	}
	
	private boolean joinIndexer(IProgressMonitor monitor) {
		assert monitor != null;
		
		try {	
			// Joining a job family waits only for jobs already scheduled, so the pause gives the
			// indexer time to queue its jobs first.
			Thread.sleep(5000);
			Job.getJobManager().join(CCorePlugin.getIndexManager(), monitor);
			return true;
		} catch (OperationCanceledException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		
		// After a cancelled or interrupted wait, the result is true only if no indexer jobs
		// remain.
		if (Job.getJobManager().find(CCorePlugin.getIndexManager()).length == 0) 
		{			
			return true;
		}
		
		
		return false;
	}
	

	public IProgressIncrement getProgressIncrement() {

		return monitor;
		
	}


}
