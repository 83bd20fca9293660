/*
 * Builds a memoria System model from a list of source paths: it stages them as linked resources in
 * an Eclipse Java project, then walks that project with SystemVisitor. buildModel prepares the
 * workspace project by recreating it, linking each path, adding the Java nature and detecting a
 * classpath; it may add the xtext nature and writes the rules file. It then resets the shared
 * DefaultModelRepository and icon repository, and parseSystem reads the filled repository back.
 * The model is built only when the progress increment holds an IProgressMonitor; otherwise null is
 * returned.
 */
package com.allenex.memoria.importer.jdt;

import com.allenex.core.model.Project;
import com.allenex.core.model.builder.IModelBuilder;
import com.allenex.infusion.gui.icons.IIconRepository;
import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelUtil;
import com.allenex.infusion.util.Profiler;
import com.allenex.memoria.importer.jdt.visitors.SystemVisitor;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.wizards.UpgradedClassPathDetector;

public class ModelBuilderWithProgressBar implements IModelBuilder {

	/**
	 * Paths ending in this name are linked only when includeClasspathFiles is set; whether such a
	 * file exists in the project decides whether a classpath is detected.
	 */
	public static final String FILENAME_CLASSPATH = ".classpath";

	/**
	 * projectStructure holds paths joined by File.pathSeparator, while fileList and groupFileList
	 * are not read here. When deleteExistingInfoInProject is true, the project is not recreated,
	 * linked or given a Java nature, so the workspace project is parsed as it stands.
	 */
	@Override
	public com.allenex.memoria.core.System buildModel(final String projectName,
			final SubsystemConfiguration subsystemConfiguration,
			String projectNature, final String projectStructure, final List<String> fileList,
			final List<String> groupFileList, final InputStream rules,
			final IProgressIncrement progressIncrement,
			boolean includeClasspathFiles, boolean deleteExistingInfoInProject
			) throws Exception {
		com.allenex.memoria.core.System system = null;
		IWorkspace fWorkspace = ResourcesPlugin.getWorkspace();
		// For example, on Unix "/a/src:/a/lib" splits into two entries; a single entry that names
		// a directory is expanded further below.
		String[] fileArrayList = projectStructure.split(File.pathSeparator);

		IProject project = fWorkspace.getRoot().getProject(projectName);
		try {
			// Creating, then deleting, then creating again below leaves a new, empty project. Its
			// content goes only when it lies in the workspace: a project made at the source folder
			// (the Java wizard's) keeps the sources. Errors here are only printed, so the build goes on.
			if (!deleteExistingInfoInProject) {
				createProject(project);
			}
			if (!deleteExistingInfoInProject) {
				project.delete(project.getDescription().getLocationURI() == null, true, new NullProgressMonitor());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// link files to project
		try {
			// Unlike the first attempt, a failure in this second creation propagates, because
			// nothing can be linked without an open project.
			if (!deleteExistingInfoInProject) {
				createProject(project);
			}
		} catch (Exception e) {
			throw e;
		}

		// A single directory is replaced by its direct children, so each child gets its own link;
		// for example, /a/src holding com and pom.xml yields two links. A single plain file stays
		// as given.
		if (fileArrayList.length == 1) {
			File targetDir = new File(fileArrayList[0]);
			if (targetDir.isDirectory()) {
				File[] contentFiles = targetDir.listFiles();
				fileArrayList = new String[contentFiles.length];
				for (int i = 0; i < contentFiles.length; i++) {
					fileArrayList[i] = contentFiles[i].getAbsolutePath();
				}
			}
		}

		if (!deleteExistingInfoInProject) {
			ModelUtil mu = new ModelUtil();
			for (int i = 0; i < fileArrayList.length; i++) {
				boolean skip = false;
				// Paths ending in .classpath are dropped unless includeClasspathFiles is set, and
				// then the classpath comes from detection instead.
				if (fileArrayList[i].endsWith(FILENAME_CLASSPATH)) {
					if (!includeClasspathFiles) {
						skip = true;
					}
				}
				if (!skip) {
					mu.addLinkToFolder(fWorkspace, project,
							fileArrayList[i]);
				}
			}
		}
		IJavaProject javaProject = JavaCore.create(project);
		if (!deleteExistingInfoInProject) {
			// The Java nature is set before the project is opened as a Java project and given a
			// classpath.
			addJavaNature(project, new NullProgressMonitor());

			javaProject.open(new NullProgressMonitor());

			// A classpath is detected from the linked sources when the project has no .classpath
			// or the linked one is to be ignored; an empty detected classpath leaves the raw
			// classpath unchanged.
			if (!deleteExistingInfoInProject
					&& (!project.getFile(FILENAME_CLASSPATH).exists() || !includeClasspathFiles)) {
				UpgradedClassPathDetector cpd = new UpgradedClassPathDetector(
						project, new NullProgressMonitor());
				IClasspathEntry[] classPath = cpd.getClasspath();
				IPath outputLocation = cpd.getOutputLocation();

				if (classPath.length > 0) {
					javaProject.setRawClasspath(classPath, outputLocation,
							new NullProgressMonitor());
				}
			}
		}

		IProjectDescription projectDescription = project.getDescription();
		String[] oldNatureIDs = projectDescription.getNatureIds();

		// The xtext nature is appended only in products whose name starts with inFusion and only
		// while the xtext UI bundle is loaded; if the nature is already present, the old list is
		// written back unchanged. Exceptions here print their message and do not stop the build.
		if (Platform.getProduct().getName().startsWith("inFusion")) {
			boolean setNature = true;
			try {
				if (Platform.getBundle("org.eclipse.xtext.ui") != null) {
					for (String nature : oldNatureIDs) {
						if (nature.equals("org.eclipse.xtext.ui.shared.xtextNature")) {
							setNature = false;
						}
					}
					String[] newNatureIDs = new String[oldNatureIDs.length + 1];
					System.arraycopy(oldNatureIDs, 0, newNatureIDs, 0,
							oldNatureIDs.length);
					newNatureIDs[oldNatureIDs.length] = "org.eclipse.xtext.ui.shared.xtextNature";

					/* Set project description */
					if (setNature) {
						projectDescription.setNatureIds(newNatureIDs);
						project.setDescription(projectDescription,
								new NullProgressMonitor());
					} else {
						projectDescription.setNatureIds(oldNatureIDs);
						project.setDescription(projectDescription,
								new NullProgressMonitor());
					}
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		// Everything from here on, including the parse, runs only when the progress increment
		// carries an IProgressMonitor; otherwise the method returns null.
		if (progressIncrement.getObject() instanceof IProgressMonitor) {
			if (rules != null) {
				// rules.ign in the project root takes the content of the rules stream. If the file
				// is missing, an empty file is made on disk, registered with the workspace, then
				// overwritten with the rules.
				IFile rulesFile = project.getFile("rules.ign");
				try {
					if (rulesFile != null && rulesFile.exists()) {
						rulesFile.setContents(rules, true, false,
								new NullProgressMonitor());
					} else if (rulesFile != null && !rulesFile.exists()) {
						File newFile = new File(rulesFile.getLocation()
								.toOSString());
						// createNewFile returns false when the file already exists on disk even
						// though the workspace does not list it; in that case only a message is
						// printed and no rules are written.
						if (newFile.createNewFile()) {
							rulesFile.create(new FileInputStream(newFile),
									true, new NullProgressMonitor());
							rulesFile.setContents(rules, true, false,
									new NullProgressMonitor());
						} else {
							System.out.println("File "
									+ rulesFile.getLocation().toOSString()
									+ " could not be created");
						}

					}
				} catch (FileNotFoundException e) {
					throw e;
				} catch (CoreException e) {
					throw e;
				} catch (IOException e) {
					throw e;
				}
			}
			IProgressMonitor monitor = (IProgressMonitor) progressIncrement
					.getObject();

			// A fresh repository and system are set up before any visitor runs, since the visitors
			// add to the current repository and parseSystem reads its system.
			DefaultModelRepository.getNewModelRepository().createSystem(subsystemConfiguration, project.getName());
			DefaultModelRepository.getModelRepository().setLanguage(Languages.TYPE_JAVA);

			// Retrieve icon repository extension point
			String className = "icons_class";
			if (Platform.getProduct().getApplication().contains("server")) {
				className = "no_icons_class";
			}

			IConfigurationElement[] config = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.allenex.infusion.icons");

			// Each contributing extension replaces the icon repository in both singletons, so with
			// several extensions the last one that loads wins. Load failures other than
			// cancellation are printed and skipped.
			for (int i = 0; i < config.length; i++) {
				IConfigurationElement e = config[i];
				try {
					IIconRepository iconRepository = (IIconRepository) e
							.createExecutableExtension(className);
					IconRepository.getInstance().repository = iconRepository;
					iconRepository.clear();
					DefaultModelRepository.getModelRepository().iconRepository = iconRepository;
				} catch (InvalidRegistryObjectException e1) {
					e1.printStackTrace();
				} catch (OperationCanceledException e2) {
					throw e2;
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
			system = parseSystem(javaProject, monitor);
			DefaultModelRepository.getModelRepository().clearAll();
		}
		return system;
	}

	/**
	 * Runs SystemVisitor over the whole Java project, timed under the InFusionModel profiler key,
	 * and returns the system the visit left in the current model repository.
	 */
	private com.allenex.memoria.core.System parseSystem(final IJavaProject javaProject,
			final IProgressMonitor monitor) {
		Profiler.enter("InFusionModel");
		SystemVisitor visitor = SystemVisitor.instance(
				javaProject.getElementName(), monitor);
		visitor.visit(javaProject);

		Profiler.leave("InFusionModel");
		Profiler.print("InFusionModel", " took ");

		return DefaultModelRepository.getModelRepository().getSystem();
	}

	@Override
	public List<String> extractFileList(Project project) {
		return null;
	}

	@Override
	public IProgressIncrement getProgressIncrement() {
		return null;
	}

	/**
	 * Creates the project at the default location if it is absent and opens it if it is closed.
	 * monitor.done() runs only when neither step used the monitor, which is when the project
	 * already existed and was open.
	 */
	private void createProject(IProject project) throws CoreException {
		IProgressMonitor monitor = new NullProgressMonitor();
		try {
			if (!project.exists()) {
				IWorkspace workspace = project.getWorkspace();
				IProjectDescription description = workspace
						.newProjectDescription(project.getName());
				project.create(description, monitor);
				monitor = null;
			}
			if (!project.isOpen()) {
				project.open(monitor);
				monitor = null;
			}
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Appends the Java nature id to the project's natures unless it is already there; for example,
	 * [] becomes [the Java nature id]. A cancelled monitor aborts first, and if the nature is
	 * present one unit of work is reported instead.
	 */
	private void addJavaNature(IProject project, IProgressMonitor monitor)
			throws CoreException {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		if (!project.hasNature(JavaCore.NATURE_ID)) {
			IProjectDescription description = project.getDescription();
			String[] prevNatures = description.getNatureIds();
			String[] newNatures = new String[prevNatures.length + 1];
			System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
			newNatures[prevNatures.length] = JavaCore.NATURE_ID;
			description.setNatureIds(newNatures);
			project.setDescription(description, monitor);
		} else {
			if (monitor != null) {
				monitor.worked(1);
			}
		}
	}
}
