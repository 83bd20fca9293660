/*
 * Builds a model of a C/C++ source tree by importing it into a reset Eclipse workspace as a CDT
 * project, indexing it and walking the CDT model with SystemVisitor. buildModel drives the
 * sequence: it clears CDT state files and old projects, links the input folders into a new
 * project, and sets include folders, macros and ignore rules. It then reindexes, waits in
 * joinIndexer and hands the project to parseSystem. The result comes back through the shared
 * DefaultModelRepository, and each run wipes the workspace left by the run before.
 */
package com.allenex.memoria.importer.cdt;

import com.allenex.infusion.gui.icons.IIconRepository;
import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelUtil;
import com.allenex.infusion.util.Profiler;
import com.allenex.infusion.util.WorkspaceDeletor;
import com.allenex.memoria.importer.cdt.visitors.SystemVisitor;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.IProgressIncrement;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.internal.core.model.CModelManager;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

public class ModelBuilderWithProgressBar {

    /**
     * The resulting system
     */
    private com.allenex.memoria.core.System system = null;

    /**
     * The progress monitor
     */
    private IProgressIncrement monitor;

    /**
     * Builds the model of the given sources
     * @param projectName - the name of the project to build
     * @param path - the path of the sources to be used
     * @param cachePath
     * @param additionalIncludeFolders
     * @param macros
     * @param monitor the cdt progressmonitor to be used during long-termed computations
     *
     */

    @SuppressWarnings("unchecked")
    public com.allenex.memoria.core.System buildModel(String projectName, Languages language,
            SubsystemConfiguration subsystemConfiguration,
            String path, String cachePath, String additionalIncludeFolders, List<String> macros,
            InputStream ignorerules, IProgressIncrement monitor) throws Exception {

        // Deletes the plain files in the CDT state location before any other step, so CDT does not
        // start from cached state.
        cleanCDTcacheFiles();

        // Kept so that getProgressIncrement can return it later.
        this.monitor = monitor;

        // Work happens only when the increment wraps an Eclipse IProgressMonitor; any other object
        // makes the method return null without creating a project.
        if (monitor.getObject() instanceof IProgressMonitor) {
            // Paired with resetTemporaryCache once parsing is done.
            CModelManager.getDefault().getTemporaryCache();

            IProgressMonitor theMonitor = (IProgressMonitor) monitor.getObject();

            CCorePlugin.getDefault();
            // The fast indexer serves as the default while the project is indexed; at the end both
            // the default and the project switch to the null indexer.
            CCorePlugin.getIndexManager().setDefaultIndexerId(
					"org.eclipse.cdt.core.fastIndexer");
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

            deleteProjects(theMonitor, root);

            // Several source folders may be given, separated by the platform path separator; for
            // example, "/a:/b" on Unix gives two paths.
            String[] paths = path.split(java.io.File.pathSeparator);

            IProject project = root.getProject(projectName);

            // The project is created, deleted together with its contents, and created again, which
            // leaves an empty, open project. A failure at any step is only printed, and the build
            // carries on.
            try {
                createProject(project);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // remove the project and create it anew
            try {
                project.delete(true, true, new NullProgressMonitor());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // try again
            try {
                createProject(project);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // A single directory given as input is replaced by its direct entries.
            paths = recomputeInputPaths(paths);

            // input all links to folders for the parser to trace

            ModelUtil modelUtil = new ModelUtil();
            for (int i = 0; i < paths.length; i++) {
                modelUtil.addLinkToFolder(ResourcesPlugin.getWorkspace(), project, paths[i]);
            }

            // A new repository gets a system named after the project; parseSystem later reads the
            // result through getModelRepository.
            DefaultModelRepository modelRepository =
					DefaultModelRepository
                    .getNewModelRepository();
			String systemName = projectName;
				modelRepository.createSystem(subsystemConfiguration, systemName);

            // Runs before indexing, so .inc and .def files already count as CDT headers when the
            // indexer sees them.
            getRegistedContentTypes();
            MetaModel.instance().setLanguage(Languages.TYPE_CPP);
            IProject newProjectHandle = project;
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceDescription workspaceDesc = workspace.getDescription();
            // Auto-building is turned off so that the project changes below do not start workspace
            // builds.
            workspaceDesc.setAutoBuilding(false);
            workspace.setDescription(workspaceDesc);
            IProjectDescription description =
					workspace
                    .newProjectDescription(newProjectHandle.getName());
            // Sets the CDT indexer preference to index all files of this project.
            IndexerPreferences.set(project, "indexAllFiles",
					"true");
            // Adds the C nature to the existing project handle, and the description is read again
            // so it includes that nature.
            project =
					CCorePlugin.getDefault().createCProject(description, newProjectHandle,
                    new NullProgressMonitor(), project.getName());
            description = project.getDescription();

            String[] natureIds = description.getNatureIds();
            try {
                // The Xtext nature is added only when the Xtext UI bundle is installed and the
                // project lacks the nature; otherwise the unchanged ids are written back. Errors
                // are only printed.
                Bundle bundle = Platform.getBundle("org.eclipse.xtext.ui");
                if (bundle != null) {
                    boolean needToAdd = true;
                    for (String natureId : natureIds) {
						if (natureId
								.equals("org.eclipse.xtext.ui.shared.xtextNature")) {
                            needToAdd = false;
						}
					}
                    // The extended array is always built but is stored only when needToAdd is
                    // true.
                    String[] newIds = new String[natureIds.length + 1];
                    System.arraycopy(natureIds, 0, newIds, 0, natureIds.length);
                    newIds[natureIds.length] =
							"org.eclipse.xtext.ui.shared.xtextNature";
                    if (needToAdd) {
                        description.setNatureIds(newIds);
                        project.setDescription(description, new NullProgressMonitor());
                    }
                    else {
                        description.setNatureIds(natureIds);
                        project.setDescription(description, new NullProgressMonitor());
                    }
                }
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }

            ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
            ICProjectDescription des = mngr.createProjectDescription(project, false);

            // A managed project with one configuration whose builder has managed build turned off,
            // so CDT does not generate makefiles.
            ManagedProject mProj = new ManagedProject(des);
            Configuration cfg = new Configuration(mProj, null,
					"com.allenex.cproject.configuration", "AllenexConfiguration");

            IBuilder bld = cfg.getEditableBuilder();
            bld.setManagedBuildOn(false);

            CConfigurationData data = cfg.getConfigurationData();
            // Adds the configuration to des; none of these changes reach the project until
            // setProjectDescription runs.
            des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, data);

            // This C project handle is later used for indexer settings, reindexing and parsing.
            ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());

            // set include folders AND defined macros
            ICConfigurationDescription activeConfiguration = des.getActiveConfiguration();
            ICFolderDescription folderDescription = activeConfiguration.getRootFolderDescription();
            ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
            // Each language setting of the root folder, such as C and C++, gets the same include
            // folders and macros.
            for (ICLanguageSetting icLanguageSetting : languageSettings) {

				// setting additional included folders
				List<ICLanguageSettingEntry> entries =
						icLanguageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				// Splits on the path separator, so "/inc1:/inc2" gives two entries with no flags.
				// An empty string gives one empty entry.
				String[] folders =
						additionalIncludeFolders.split(java.io.File.pathSeparator);
				for (String folder : folders) {
					entries.add(new CIncludePathEntry(folder, 0));
				}
				icLanguageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, entries);

				// setting defined macros
				List<ICLanguageSettingEntry> macroEntries =
						icLanguageSetting.getSettingEntriesList(ICSettingEntry.MACRO);
				Iterator<String> it = macros.iterator();
				while (it.hasNext()) {
					String macro = it.next();
					// Only entries with exactly one '=' are used: "DEBUG=1" becomes the macro
					// DEBUG with value 1, while "DEBUG", "A=B=C" and "X=" (split drops the
					// trailing empty part) are skipped.
					String[] split = macro.split("=");
					if (split.length == 2) {
						macroEntries.add(new CMacroEntry(split[0], split[1], ICSettingEntry.READONLY));
					}
				}
				icLanguageSetting.setSettingEntries(ICSettingEntry.MACRO, macroEntries);
			}

            // Writes the description back, which puts the configuration, folders and macros into
            // effect.
            mngr.setProjectDescription(project, des);

            // The ignore rules go into rules.ign at the project root. An existing file is
            // overwritten without keeping history. A missing file is first created empty on disk,
            // then registered through create, then filled. If the disk file cannot be created, a
            // message is printed and nothing is written. Exceptions are only printed.
            if (ignorerules != null) {

                IFile file = project.getFile("rules.ign");
                try {

                    if (file != null && file.exists()) {
						file.setContents(ignorerules, true, false, new NullProgressMonitor());
					}
                    else if (file != null && !file.exists()) {

                        File javaiofile = new File(file.getLocation().toOSString());
                        if (javaiofile.createNewFile() == true) {
                            file.create(new FileInputStream(javaiofile), true,
									new NullProgressMonitor());
                            file.setContents(ignorerules, true, false,
									new NullProgressMonitor());
                        }
                        else {
                            System.out.println("File " +
									file.getLocation().toOSString() +
							" could not be created");
                        }

                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (CoreException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            CCorePlugin.getDefault();
			// Selects the fast indexer for this project, adds the C++ nature and starts a full
			// reindex.
			CCorePlugin.getIndexManager().setIndexerId(
					cProject,
					"org.eclipse.cdt.core.fastIndexer");
            CCorePlugin.getDefault().convertProjectFromCtoCC(
                    project, new NullProgressMonitor());
            CCorePlugin.getIndexManager().reindex(cProject);

            Profiler.enter("CDTindexer");
            System.out.println("Starting indexing phase!");

            // A false result aborts with OperationCanceledException, which skips parsing and the
            // indexer reset below.
            if (!joinIndexer(theMonitor)) {
                throw new OperationCanceledException();
            }

            Profiler.leave("CDTindexer");
            Profiler.print("CDTindexer", " took ");
            Profiler.reset("CDTindexer");

            System.out.println("\nStarting parsing phase.");

            IExtensionRegistry reg = Platform.getExtensionRegistry();
            IConfigurationElement[] extensions =
					reg.getConfigurationElementsFor("com.allenex.infusion.icons");
            // Each contribution to the icons extension point is instantiated and assigned, so when
            // there are several, the last one wins. Cancellation is rethrown and other errors are
            // printed.
            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement element = extensions[i];
                try {
                    IIconRepository iconRepository =
							(IIconRepository) element.createExecutableExtension("class");
                    IconRepository.getInstance().repository = iconRepository;
                    DefaultModelRepository.getModelRepository().iconRepository = iconRepository;
                }
                catch (InvalidRegistryObjectException e) {
                    e.printStackTrace();
                }
                catch (OperationCanceledException e) {
                    throw e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            system = parseSystem(cProject, theMonitor);

            // Runs after the system has been read out into the field.
            DefaultModelRepository.getModelRepository().clearAll();

            // Resets the temporary cache taken at the start and switches to the null indexer, so
            // the project is no longer indexed.
            CModelManager.getDefault().resetTemporaryCache();
			CCorePlugin.getDefault();
			CCorePlugin.getIndexManager().setDefaultIndexerId(
					"org.eclipse.cdt.core.nullindexer");
			CCorePlugin.getDefault();
			CCorePlugin.getIndexManager().setIndexerId(cProject,
					"org.eclipse.cdt.core.nullindexer");
            return system;
        }
        // Reached only when the monitor is not an IProgressMonitor.
        return null;
    }

    /**
     * deletes all remaining projects from a specified workspace
     */
    private void deleteProjects(IProgressMonitor theMonitor, IWorkspaceRoot root)
    {
        // Refreshes first so that the workspace knows about any changes made on disk.
        try {
            // first refresh current workspace
            ResourcesPlugin.getWorkspace().getRoot().refreshLocal(
                    IResource.DEPTH_INFINITE, null);
        }
        catch (CoreException e1) {
            e1.printStackTrace();
        }
        try {
            root.clearHistory(new NullProgressMonitor());
            // Deletes every project in the workspace along with its contents, forcing out-of-sync
            // resources.
            root.delete(true, true, new NullProgressMonitor());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // remove any folders left over in the workspace

        try {
        	// Each of the three steps catches its own errors, so a failure in one does not stop
        	// the next.
        	new WorkspaceDeletor().deleteAllRemainingFolders(root);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * automatically add the single subfolders of inputfolders
     */
    private String[] recomputeInputPaths(String[] paths)
    {
        // Only a single path that is an existing directory is expanded, into the absolute paths of
        // all its direct entries, files included. For example, "/src" holding "lib" and "main.c"
        // gives "/src/lib" and "/src/main.c". Several paths, or a path that is not a directory,
        // come back unchanged.
        if (paths.length == 1) {
            File inputFolder = new File(paths[0]);
            if (inputFolder.exists() && inputFolder.isDirectory()) {
                File[] listFiles = inputFolder.listFiles();
                paths = new String[listFiles.length];
                for (int i = 0; i < listFiles.length; i++) {
                    paths[i] = listFiles[i].getAbsolutePath();
                }
            }
        }
        return paths;
    }

    /**
     * cleans up existing cdt cache files
     */
    private void cleanCDTcacheFiles()
    {
        // CDT keeps its state files in the core plugin's state location, and only files at its top
        // level are deleted.
        File projectfolder =
				new File(CCorePlugin.getDefault().getStateLocation().toOSString());
        File[] listFiles = projectfolder.listFiles();
        // listFiles returns null when the folder does not exist, and then nothing is deleted.
        if (listFiles != null) {
            for (File file : listFiles) {
				if (file.isFile()) {
                    file.delete();
				}
			}
        }
    }

    /**
     * Registers the "inc" and "def" file extensions for the CDT header content types
     */
    private void getRegistedContentTypes()
    {
        String[] ids = CoreModel.getRegistedContentTypeIds();
        IContentTypeManager manager = Platform.getContentTypeManager();
        IContentType[] ctypes = new IContentType[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ctypes[i] = manager.getContentType(ids[i]);
			// Only CDT header content types, whose ids start with org.eclipse.cdt.core and end
			// with Header, get the extra extensions. A failure on one type is printed, and the
			// loop goes on.
			if (ctypes[i].getId().startsWith("org.eclipse.cdt.core") &&
					ctypes[i].getId().endsWith("Header")) {
                try {
                    ctypes[i].addFileSpec("inc",
							IContentType.FILE_EXTENSION_SPEC);
                    ctypes[i].addFileSpec("def",
							IContentType.FILE_EXTENSION_SPEC);
                }
                catch (CoreException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a new project for the given project handle
     */
    private void createProject(IProject project) throws CoreException
    {
        IProgressMonitor monitor = new NullProgressMonitor();
        try {
            // Creates the project only if it is missing and opens it only if it is closed, so
            // calling this again is harmless.
            if (!project.exists()) {
				IProjectDescription desc =
						project.getWorkspace().newProjectDescription(project.getName());
                project.create(desc, monitor);
                // Clearing the monitor after handing it over means done is called in finally only
                // when neither create nor open ran. After create, open gets null, which Eclipse
                // resource methods accept as no monitor.
                monitor = null;
            }
            if (!project.isOpen()) {
				project.open(monitor);
				monitor = null;
			}
        }
        finally {
            if (monitor != null) {
				monitor.done();
			}
        }
    }


    /**
     * @return System - as an adapter from cproject to system
     */
    private com.allenex.memoria.core.System parseSystem(ICProject project, IProgressMonitor monitor) throws CoreException
    {
        Profiler.enter("InFusionModel");
        try {
            // The visitor fills the model repository while walking the C project. A CoreException
            // is printed and rethrown, which skips the profiler leave and print.
            project.accept(SystemVisitor.instance(project.getElementName(), monitor));
        }
        catch (CoreException e) {
            e.printStackTrace();
            throw e;
        }
        Profiler.leave("InFusionModel");
        Profiler.print("InFusionModel", " took ");
        // The result is read from the repository instead of from the visitor.
        return DefaultModelRepository.getModelRepository().getSystem();
    }

    private boolean joinIndexer(IProgressMonitor monitor)
    {
        assert monitor != null;
        try {
            // Waits a fixed 20 seconds so that indexing can start, then blocks with no time limit
            // until the indexer finishes; a normal return gives true.
            Thread.sleep(20000);
            CCorePlugin.getIndexManager().joinIndexer(IIndexManager.FOREVER, monitor);
            return true;
        }
        catch (OperationCanceledException e1) {
            // Cancel has been pressed
            e1.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        /*
         * Fall back to checking that no indexer jobs are left
         */
        IJobManager jobManager = Job.getJobManager();
        CCorePlugin.getDefault();
		if (jobManager.find(CCorePlugin.getIndexManager()).length == 0) {
            return true;
		}
		return false;
    }

    public IProgressIncrement getProgressIncrement()
    {
        // Returns the increment from the last buildModel call, or null before the first call.
        return monitor;
    }
}
