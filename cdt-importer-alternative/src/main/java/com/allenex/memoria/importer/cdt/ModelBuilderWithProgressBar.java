/*
 * Builds the System model from C/C++ sources by driving Eclipse CDT. A full parse wipes the
 * workspace and CDT state, adds links for the input paths into a fresh project, and turns it into
 * a C++ project with the given include paths and macros. The fast indexer then runs to completion,
 * SystemVisitor walks the project, and the system held in the model repository is returned.
 * buildModel is the entry point and calls the private helpers in a fixed order. Work happens only
 * when the progress object wraps an Eclipse IProgressMonitor; otherwise null is returned.
 */
package com.allenex.memoria.importer.cdt;

import com.allenex.core.model.Project;
import com.allenex.core.model.SubsystemConfiguration;
import com.allenex.core.model.builder.IModelBuilder;
import com.allenex.infusion.gui.icons.IIconRepository;
import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ModelUtil;
import com.allenex.infusion.util.Profiler;
import com.allenex.infusion.util.WorkspaceDeletor;
import com.allenex.memoria.importer.cdt.visitors.SystemVisitor;
import com.allenex.metameta.utils.IProgressIncrement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.internal.core.model.CModelManager;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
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

/**
 * An implementation of the System model builder interface for CDT.
 * 
 * 
 */
public class ModelBuilderWithProgressBar implements IModelBuilder {

    public ModelBuilderWithProgressBar() {
    }

    /**
     * Result of the last build, returned by buildModel.
     */
    private com.allenex.memoria.core.System system = null;
    /**
     * Progress object from the last buildModel call, handed out by getProgressIncrement.
     */
    private IProgressIncrement monitor;

    /**
     * Builds the system model from source code. It also removes and recreates
     * the CDT specific project, only if lightWeightParse is false.
     * 
     */
    @Override
    public com.allenex.memoria.core.System buildModel(String projectName, SubsystemConfiguration configuration, String sourceFiles, String baseFolder,
            List<String> includePaths, List<String> macroDefinitions, InputStream ignoredRulesFile,
            IProgressIncrement monitor, boolean singleAuditProcess, boolean lightWeightParse) throws Exception {

        // A full parse first deletes the plain files in the CDT plug-in's state location, so
        // nothing from an earlier run is reused.
        if (!lightWeightParse) {
            cleanCDTcacheFiles();
        }

        this.monitor = monitor;

        if (monitor.getObject() instanceof IProgressMonitor) {
            // Paired with resetTemporaryCache after parsing.
            CModelManager.getDefault().getTemporaryCache();

            IProgressMonitor mon = (IProgressMonitor) monitor.getObject();

            // Set the CDT indexer
            CCorePlugin.getDefault();
            // Set as the default before the project is created; the project's own indexer is set
            // again after the settings are written.
            CCorePlugin.getIndexManager().setDefaultIndexerId("org.eclipse.cdt.core.fastIndexer");

            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

            // The handle exists whether or not the project does; a light-weight parse reuses the
            // project already in the workspace under this name.
            IProject emptyProject = workspaceRoot.getProject(projectName);

            if (!lightWeightParse) {				
                // sourceFiles holds several paths joined by the platform separator, e.g.
                // "/a/src:/b/inc" on Unix gives two paths.
                String[] inputPaths = sourceFiles.split(File.pathSeparator);
                // Clear the workspace and recreate an empty project
                deleteProjects(mon, workspaceRoot);

                // The project is created, deleted with its contents, then created again, so it
                // starts empty even if deleting the workspace left parts of it behind; each step's
                // failure is only printed and the build goes on.
                try {
                    createProject(emptyProject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    emptyProject.delete(true, true, new NullProgressMonitor());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    createProject(emptyProject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A single directory is replaced by its direct children, so each child gets its
                // own link.
                inputPaths = recomputeInputPaths(lightWeightParse, inputPaths);
                ModelUtil utility = new ModelUtil();
                for (int i = 0; i < inputPaths.length; i++)
                    utility.addLinkToFolder(ResourcesPlugin.getWorkspace(), emptyProject, inputPaths[i]);
            }

            // A fresh repository is started for this system; parseSystem later reads the system
            // back from it.
            DefaultModelRepository.getNewModelRepository().createSystem(configuration, projectName);

            addNewFileExtensions();

            // Auto-building is switched off so the description changes below don't start workspace
            // builds.
            IWorkspace workspace = setNoAutoBuilding();

            IProjectDescription description = workspace.newProjectDescription(emptyProject.getName());
            IProject cproject;
            cproject = emptyProject;
            // Only a full parse turns the project into a CDT project; a light-weight parse uses
            // the existing project as it is.
            if (!lightWeightParse) {
                cproject = createCDTProject(emptyProject, description, singleAuditProcess);
            }
            addXtextNature(cproject, cproject.getDescription());

            addIgnoreRulesFile(ignoredRulesFile, cproject);

            ICProjectDescriptionManager manager = CoreModel.getDefault().getProjectDescriptionManager();

            manager.updateProjectDescriptions(new IProject[] { cproject }, new NullProgressMonitor());
            ICProject icproj = CoreModel.getDefault().getCModel().getCProject(cproject.getName());

            // Include paths and macros are written only for a full run that isn't a single-audit
            // process; otherwise the project keeps the settings it has.
            if (!lightWeightParse && !singleAuditProcess) {
                // Put include paths and macro (preprocessor) definitions on CDT
                // Project
                ICProjectDescription projectDescription = manager.getProjectDescription(cproject);
                ICConfigurationDescription activeConfiguration;
                // The first configuration is made active and receives the settings; any further
                // configurations are left unchanged.
                activeConfiguration = projectDescription.getConfigurations()[0];
                projectDescription.setActiveConfiguration(activeConfiguration);

                ICLanguageSetting[] cSettings = projectDescription.getActiveConfiguration().getRootFolderDescription()
                        .getLanguageSettings();

                // Each language setting of the root folder, e.g. C and C++, gets the same lists,
                // replacing what it had.
                for (ICLanguageSetting cSetting : cSettings) {
                    // === Include Paths === // First clearing all existing
                    // settings
                    List<ICLanguageSettingEntry> includesList = cSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                    includesList.clear();
                    for (String incPathS : includePaths) {
                        // Flag 0 takes each path as given, with no LOCAL or other flags.
                        includesList.add(new CIncludePathEntry(incPathS, 0));
                    }
                    cSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includesList);

                    // === Macro Definitions === // First clearing all existing
                    // settings
                    List<ICLanguageSettingEntry> macroList = cSetting.getSettingEntriesList(ICSettingEntry.MACRO);
                    macroList.clear();
                    for (String macroPairS : macroDefinitions) {
                        // Only NAME=VALUE pairs are kept: "DEBUG" and "A=" split into one part and
                        // "A=B=C" into three, so all three are skipped.
                        String[] defS = macroPairS.split("=");
                        if (defS.length == 2) {
                            macroList.add(new CMacroEntry(defS[0], defS[1], ICSettingEntry.READONLY));
                        }
                    }
                    cSetting.setSettingEntries(ICSettingEntry.MACRO, macroList);
                }
                // None of the edits above take effect until the changed description is written
                // back here.
                manager.setProjectDescription(cproject, projectDescription);
            }

            CCorePlugin.getDefault();
            CCorePlugin.getIndexManager().setIndexerId(icproj, "org.eclipse.cdt.core.fastIndexer");

            // The C++ conversion happens before the full reindex, so the indexer sees the project
            // as C++.
            CCorePlugin.getDefault().convertProjectFromCtoCC(cproject, new NullProgressMonitor());
            CCorePlugin.getIndexManager().reindex(icproj);

            Profiler.enter("CDTindexer");

            System.out.println("Starting indexing phase!");

            // Parsing needs a finished index; if joinIndexer reports the indexer still active, the
            // build is abandoned with OperationCanceledException.
            if (!joinIndexer(mon))
                throw new OperationCanceledException();

            Profiler.leave("CDTindexer");
            Profiler.print("CDTindexer", " took ");
            Profiler.reset("CDTindexer");

            System.out.println("\nStarting parsing phase.");

            IExtensionRegistry registry = Platform.getExtensionRegistry();
            String icon_class = "icons_class";
            // When the application ID contains "server", the repository class is read from the
            // no_icons_class attribute instead of icons_class.
            String product = Platform.getProduct() != null ? Platform.getProduct().getApplication() : null;
            if (product != null && product.contains("server"))
                icon_class = "no_icons_class";
            // Each contributor to the icons extension point creates a repository and overwrites
            // the previous one, so the last that succeeds is kept in both IconRepository and the
            // model repository.
            IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.allenex.infusion.icons");
            for (int i = 0; i < elements.length; i++) {
                IConfigurationElement elem = elements[i];
                try {
                    IIconRepository iRep = (IIconRepository) elem.createExecutableExtension(icon_class);
                    iRep.clear();
                    IconRepository irc = IconRepository.getInstance();
                    irc.repository = iRep;
                    DefaultModelRepository.getModelRepository().iconRepository = iRep;
                } catch (InvalidRegistryObjectException e) {
                    e.printStackTrace();
                } catch (OperationCanceledException oce) {
                    throw oce;
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            this.system = parseSystem(icproj, mon);

            // The result is already held in system, so the repository and CDT's temporary cache
            // can be cleared; the null indexer is then set as default and on the project so
            // indexing stops after the build.
            DefaultModelRepository.getModelRepository().clearAll();
            CModelManager.getDefault().resetTemporaryCache();

            CCorePlugin.getDefault();
            CCorePlugin.getIndexManager().setDefaultIndexerId("org.eclipse.cdt.core.nullindexer");
            CCorePlugin.getDefault();
            CCorePlugin.getIndexManager().setIndexerId(icproj, "org.eclipse.cdt.core.nullindexer");
            return system;
        }
        return null;
    }

    /**
     * Creates the CDT project.
     * 
     * @param project
     * @param description
     * @throws CoreException
     */
    private IProject createCDTProject(IProject project, IProjectDescription description, boolean lightWeightParse) throws CoreException {
        // Indexing of all files is switched on for this project before createCProject adds the C
        // nature to it.
        IndexerPreferences.set(project, IndexerPreferences.KEY_INDEX_ALL_FILES, Boolean.toString(true));

        // The project's name serves as the CDT project ID.
        IProject cproject = CCorePlugin.getDefault().createCProject(description, project, new NullProgressMonitor(), project.getName());

        // Depth zero refreshes only the project resource itself, not its children.
        cproject.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());

        return cproject;

    }

    /**
     * Sets the auto build flag in the workspace to false.
     * 
     * @return IWorkspace
     * @throws CoreException
     */
    private IWorkspace setNoAutoBuilding() throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription description;

        description = workspace.getDescription();

        // getDescription returns a copy, so the change only takes effect through setDescription.
        description.setAutoBuilding(false);
        workspace.setDescription(description);
        return workspace;
    }

    /**
     * Writes the given ignore rules into the project's rules.ign file.
     * 
     * @param inputStream
     * @param cproject
     */
    private void addIgnoreRulesFile(InputStream inputStream, IProject cproject) {
        // A null stream means no ignore rules, and nothing is written.
        if (inputStream != null) {

            IFile ignoreFile = cproject.getFile("rules.ign");

            try {
                // An existing rules.ign is overwritten with the stream.
                if (ignoreFile != null && ignoreFile.exists()) {
                    ignoreFile.setContents(inputStream, true, false, new NullProgressMonitor());
                } else if (ignoreFile != null && !ignoreFile.exists()) {
                    // A missing file is first created empty on disk, then registered with the
                    // workspace from that empty file, and only then filled from the stream.
                    File rulesFile = new File(ignoreFile.getLocation().toOSString());
                    if (rulesFile.createNewFile()) {
                        ignoreFile.create(new FileInputStream(rulesFile), true, new NullProgressMonitor());
                        ignoreFile.setContents(inputStream, true, false, new NullProgressMonitor());
                    } else {
                        // createNewFile returns false when the file is already on disk though the
                        // workspace doesn't know it; then the rules are not written.
                        System.out.println("File " + ignoreFile.getLocation().toOSString() + " could not be created");
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (CoreException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Adds the Xtext nature only when the running product's name has the prefix checked below and
     * the Xtext UI bundle is installed; any failure is printed and ignored.
     */
    private void addXtextNature(IProject project, IProjectDescription desc) {
        String[] natures = desc.getNatureIds();
        if ((Platform.getProduct() != null && Platform.getProduct().getName().startsWith("inFusion"))) {
            try {
                if (Platform.getBundle("org.eclipse.xtext.ui") != null) {
                    boolean addXtext = true;
                    for (String aNature : natures) {
                        if (aNature.equals("org.eclipse.xtext.ui.shared.xtextNature")) {
                            addXtext = false;
                        }
                    }

                    // The longer array is always built, but it is used only when the nature is
                    // absent; otherwise the unchanged list is written back, so the nature never
                    // appears twice.
                    String[] newNatures = new String[natures.length + 1];
                    System.arraycopy(natures, 0, newNatures, 0, natures.length);
                    newNatures[natures.length] = "org.eclipse.xtext.ui.shared.xtextNature";

                    if (addXtext) {
                        desc.setNatureIds(newNatures);
                        project.setDescription(desc, new NullProgressMonitor());
                    } else {
                        desc.setNatureIds(natures);
                        project.setDescription(desc, new NullProgressMonitor());
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Empties the workspace in three steps, each attempted even when an earlier one failed:
     * refresh from disk so deletion sees every file, delete the root with its contents, then
     * remove any folders left behind.
     */
    private void deleteProjects(IProgressMonitor mon, IWorkspaceRoot workspaceRoot) {
        try {
            ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e1) {
            e1.printStackTrace();
        }
        try {
            workspaceRoot.clearHistory(new NullProgressMonitor());
            workspaceRoot.delete(true, true, new NullProgressMonitor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WorkspaceDeletor workspaceDeletor = new WorkspaceDeletor();
            workspaceDeletor.deleteAllRemainingFolders(workspaceRoot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands one directory path into its direct children, e.g. ["/src"] with children a and b.c
     * gives ["/src/a", "/src/b.c"] in listFiles order; a file, a missing path or several paths
     * come back unchanged.
     */
    private String[] recomputeInputPaths(boolean lightWeightParse, String[] inputPaths) {
        if (inputPaths.length == 1) {
            File inputFile = new File(inputPaths[0]);
            if (inputFile.isDirectory()) {
                File[] filesInDir = inputFile.listFiles();
                ArrayList<String> newInputPaths = new ArrayList<String>();
                for (int i = 0; i < filesInDir.length; i++) {
                	newInputPaths.add(filesInDir[i].getAbsolutePath());
                }
                return newInputPaths.toArray(new String[newInputPaths.size()]);

            } 
        }
        return inputPaths;

    }

    /**
     * Deletes only the plain files directly inside the CDT core plug-in's state location;
     * subfolders are kept, a missing folder (listFiles gives null) is skipped, and failed deletes
     * are ignored.
     */
    private void cleanCDTcacheFiles() {
        File CDTfolder = new File(CCorePlugin.getDefault().getStateLocation().toOSString());
        File[] files = CDTfolder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Makes .inc and .def files count as headers by adding them to each CDT core content type
     * whose ID ends in "Header", such as the C and C++ header types.
     */
    private void addNewFileExtensions() {
        String[] ctId = CoreModel.getRegistedContentTypeIds();
        IContentTypeManager manager = Platform.getContentTypeManager();
        IContentType[] contentTypes = new IContentType[ctId.length];
        for (int i = 0; i < ctId.length; i++) {
            contentTypes[i] = manager.getContentType(ctId[i]);
            if (contentTypes[i].getId().startsWith("org.eclipse.cdt.core")) {
                if (contentTypes[i].getId().endsWith("Header")) {
                    try {
                        contentTypes[i].addFileSpec("inc", IContentType.FILE_EXTENSION_SPEC);
                        contentTypes[i].addFileSpec("def", IContentType.FILE_EXTENSION_SPEC);
                    } catch (CoreException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public List<String> extractFileList(Project model) {
        return null;
    }

    /**
     * Ensures the project exists and is open. By Eclipse convention a method given a monitor calls
     * done on it, so the monitor is set to null after create or open, and finally calls done only
     * when neither ran.
     */
    private void createProject(IProject project) throws CoreException {
        IProgressMonitor monitor = new NullProgressMonitor();
        try {
            if (!project.exists()) {
                IWorkspace workspace = project.getWorkspace();
                IProjectDescription description = workspace.newProjectDescription(project.getName());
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
     * Walks the C project with SystemVisitor, then returns the system the model repository holds;
     * a CoreException is printed and whatever the repository has is still returned.
     */
    private com.allenex.memoria.core.System parseSystem(ICProject icproj, IProgressMonitor mon) {
        Profiler.enter("InFusionModel");
        try {
            icproj.accept(SystemVisitor.instance(icproj.getElementName(), mon));
        } catch (CoreException e) {
            e.printStackTrace();
        }
        Profiler.leave("InFusionModel");
        Profiler.print("InFusionModel", " took ");
        com.allenex.memoria.core.System system = DefaultModelRepository.getModelRepository().getSystem();
        return system;
    }

    /**
     * Returns true when indexing is finished: either the join completed, or after a cancelled or
     * interrupted wait no indexer job is left.
     */
    private boolean joinIndexer(IProgressMonitor monitor) {

        // Checked only when assertions are enabled.
        assert monitor != null;
        try {
            // Waits 20 seconds before joining, then waits with no time limit for the indexer
            // to finish.
            Thread.sleep(20000);
            // FOREVER means no timeout; the join ends only when the indexer is idle or the monitor
            // is cancelled.
            CCorePlugin.getIndexManager().joinIndexer(IIndexManager.FOREVER, monitor);
            return true;
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final IJobManager jobManager = Job.getJobManager();
        CCorePlugin.getDefault();
        // Jobs are found by the index manager's job family; none queued or running means the index
        // is complete.
        if (jobManager.find(CCorePlugin.getIndexManager()).length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Null until buildModel has run.
     */
    public IProgressIncrement getProgressIncrement() {
        return monitor;
    }
    
}
