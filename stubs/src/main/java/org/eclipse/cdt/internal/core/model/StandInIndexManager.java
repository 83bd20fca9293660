/*
 * STAND-IN for CDT's index manager (PDOMManager of the CDT IDE plug-in), served by
 * CCorePlugin.getIndexManager(). Each C project gets CDT's own StandaloneFastIndexer on a PDOM file under
 * the CDT state location; indexing runs as a Job of this manager's family (so Job.getJobManager().join(mgr),
 * find(mgr) and joinIndexer work). After indexing the project's C model is built by StandInModelBuilder
 * (CDT's CModelBuilder2) and handed to the CModelManager; joinIndexer also puts it into the caller's
 * thread-local temporary cache. Include paths and macros come from the project description's active
 * configuration (root folder language settings), plus what setIncludePathsAndMacros gave.
 */
package org.eclipse.cdt.internal.core.model;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ILinkage;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexChangeListener;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.cdt.core.index.IIndexLocationConverter;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IIndexerStateListener;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.parser.ExtendedScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.internal.core.index.EmptyCIndex;
import org.eclipse.cdt.internal.core.index.IndexFileLocation;
import org.eclipse.cdt.internal.core.indexer.FileEncodingRegistry;
import org.eclipse.cdt.internal.core.indexer.IStandaloneScannerInfoProvider;
import org.eclipse.cdt.internal.core.indexer.StandaloneFastIndexer;
import org.eclipse.cdt.internal.core.pdom.dom.IPDOMLinkageFactory;
import org.eclipse.cdt.internal.core.pdom.dom.c.PDOMCLinkageFactory;
import org.eclipse.cdt.internal.core.pdom.dom.cpp.PDOMCPPLinkageFactory;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Each project name maps to its own StandaloneFastIndexer, IndexJob and built C model, and
 * indexing runs as jobs of this manager's family, which isIndexerIdle and joinIndexer wait on.
 * Unlike CDT's PDOMManager, it keeps no listeners or setup participants and cannot export.
 * getIndex for several projects returns a single project's index rather than a combined one.
 */
public class StandInIndexManager implements IIndexManager {

	private static final StandInIndexManager INSTANCE = new StandInIndexManager();

	public static StandInIndexManager getInstance() {
		return INSTANCE;
	}

	/** Include paths and macros added to every project's (the fallback to the project description). */
	private static volatile List<String> extraIncludePaths = List.of();
	private static volatile Map<String, String> extraMacros = Map.of();

	public static void setIncludePathsAndMacros(List<String> includePaths, Map<String, String> macros) {
		extraIncludePaths = includePaths == null ? List.of() : List.copyOf(includePaths);
		extraMacros = macros == null ? Map.of() : Map.copyOf(macros);
	}

	private volatile String defaultIndexerId = ID_FAST_INDEXER;
	private final Map<String, String> indexerIds = new ConcurrentHashMap<>();
	private final Map<String, StandaloneFastIndexer> indexers = new ConcurrentHashMap<>();
	private final Map<String, IndexJob> jobs = new ConcurrentHashMap<>();
	private final Map<String, Map<ICElement, CElementInfo>> models = new ConcurrentHashMap<>();

	private StandInIndexManager() {
	}

	private static boolean isNullIndexer(String id) {
		return id == null || id.equalsIgnoreCase(ID_NO_INDEXER);
	}

	// ---- indexer ids

	@Override
	public String getDefaultIndexerId() {
		return defaultIndexerId;
	}

	@Override
	public void setDefaultIndexerId(String indexerId) {
		defaultIndexerId = indexerId;
	}

	@Override
	public String getIndexerId(ICProject project) {
		return indexerIds.getOrDefault(project.getElementName(), defaultIndexerId);
	}

	/** Records the id; a real indexer (re)indexes the project, as CDT does when the indexer changes. */
	@Override
	public void setIndexerId(ICProject project, String indexerId) {
		if (project == null) {
			return;
		}
		indexerIds.put(project.getElementName(), indexerId == null ? ID_NO_INDEXER : indexerId);
		reindex(project);
	}

	// ---- indexing

	@Override
	public void reindex(ICProject project) {
		if (project == null || isNullIndexer(getIndexerId(project))) {
			return;
		}
		jobs.computeIfAbsent(project.getElementName(), n -> new IndexJob(project.getProject())).schedule(200);
	}

	@Override
	public void update(ICElement[] tuSelection, int options) throws CoreException {
		for (ICElement element : tuSelection) {
			reindex(element.getCProject());
		}
	}

	/** Waits for the indexer jobs, then puts the built C models into the caller's temporary cache. */
	@Override
	public boolean joinIndexer(int waitMaxMillis, IProgressMonitor monitor) {
		try {
			if (waitMaxMillis < 0) {
				Job.getJobManager().join(this, monitor);
			} else {
				long end = System.currentTimeMillis() + waitMaxMillis;
				while (!isIndexerIdle() && System.currentTimeMillis() < end) {
					Thread.sleep(50);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (!isIndexerIdle()) {
			return false;
		}
		Map<ICElement, CElementInfo> cache = CModelManager.getDefault().getTemporaryCache();
		for (Map.Entry<String, Map<ICElement, CElementInfo>> model : models.entrySet()) {
			if (ResourcesPlugin.getWorkspace().getRoot().getProject(model.getKey()).isOpen()) {
				cache.putAll(model.getValue());
			}
		}
		return true;
	}

	@Override
	public boolean isIndexerIdle() {
		return Job.getJobManager().find(this).length == 0;
	}

	@Override
	public boolean isProjectIndexed(ICProject project) {
		return models.containsKey(project.getElementName());
	}

	@Override
	public boolean isProjectContentSynced(ICProject project) throws CoreException {
		// Only checks that a model was built for the project name. CDT's PDOMManager also compares
		// the indexed files with the workspace, so a file changed since the last run still counts
		// as synced here.
		return isProjectIndexed(project);
	}

	@Override
	public boolean isIndexerSetupPostponed(ICProject project) {
		// Always false here. CDT's PDOMManager answers true while a setup participant is holding
		// the project back.
		return false;
	}

	// ---- the index (dependency flags are ignored: one index per project)

	@Override
	public IIndex getIndex(ICProject project) throws CoreException {
		return getIndex(project, 0);
	}

	@Override
	public IIndex getIndex(ICProject project, int options) throws CoreException {
		StandaloneFastIndexer indexer = project == null ? null : indexers.get(project.getElementName());
		return indexer == null ? EmptyCIndex.INSTANCE : indexer.getIndex();
	}

	@Override
	public IIndex getIndex(ICProject[] projects) throws CoreException {
		return getIndex(projects, 0);
	}

	/** The index of the first of the projects that has one. */
	@Override
	public IIndex getIndex(ICProject[] projects, int options) throws CoreException {
		// CDT's PDOMManager joins the indexes of all given projects into one index. Here the
		// remaining projects are skipped as soon as one of them has an index.
		for (ICProject project : projects) {
			IIndex index = getIndex(project, options);
			if (index != EmptyCIndex.INSTANCE) {
				return index;
			}
		}
		return EmptyCIndex.INSTANCE;
	}

	// ---- listeners and participants: none are told anything

	@Override
	public void addIndexChangeListener(IIndexChangeListener listener) {
	}

	@Override
	public void removeIndexChangeListener(IIndexChangeListener listener) {
	}

	@Override
	public void addIndexerStateListener(IIndexerStateListener listener) {
	}

	@Override
	public void removeIndexerStateListener(IIndexerStateListener listener) {
	}

	@Override
	public void addIndexerSetupParticipant(IndexerSetupParticipant participant) {
	}

	@Override
	public void removeIndexerSetupParticipant(IndexerSetupParticipant participant) {
	}

	@Override
	public void export(ICProject project, String location, int options, IProgressMonitor monitor) throws CoreException {
		// CDT's PDOMManager writes the project's index to the given location. Here every call
		// throws instead.
		throw new UnsupportedOperationException("index export is not served by the stand-in");
	}

	// ---- include paths and macros

	/** The project's include paths and macros (all languages of the active configuration's root folder). */
	public IScannerInfo getScannerInfo(IProject project) {
		Set<String> includes = new LinkedHashSet<>();
		Map<String, String> macros = new LinkedHashMap<>();
		try {
			ICProjectDescription des = project == null ? null
					: CProjectDescriptionManager.getInstance().getProjectDescription(project, false);
			ICConfigurationDescription cfg = des == null ? null : des.getActiveConfiguration();
			if (cfg != null && cfg.getRootFolderDescription() != null) {
				for (ICLanguageSetting setting : cfg.getRootFolderDescription().getLanguageSettings()) {
					for (ICLanguageSettingEntry entry : setting.getSettingEntries(ICSettingEntry.INCLUDE_PATH)) {
						String path = entry.getValue();
						if ((entry.getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH) != 0) {
							IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
							path = member == null || member.getLocation() == null ? null : member.getLocation().toOSString();
						}
						if (path != null && !path.isEmpty()) {
							includes.add(path);
						}
					}
					for (ICLanguageSettingEntry entry : setting.getSettingEntries(ICSettingEntry.MACRO)) {
						macros.put(entry.getName(), entry.getValue());
					}
				}
			}
		} catch (RuntimeException e) {
			CCorePlugin.log("stand-in: no settings from the project description of " + project.getName(), e);
		}
		includes.addAll(extraIncludePaths);
		macros.putAll(extraMacros);
		return new ExtendedScannerInfo(macros, includes.toArray(new String[0]));
	}

	// ---- the indexing job

	private final class IndexJob extends Job {
		private final IProject project;

		IndexJob(IProject project) {
			super("Indexing " + project.getName());
			this.project = project;
			setSystem(true);
		}

		@Override
		public boolean belongsTo(Object family) {
			return family == StandInIndexManager.this;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				if (!project.isOpen()) {
					return Status.OK_STATUS;
				}
				ICProject cproject = CoreModel.getDefault().create(project);
				List<IFile> units = StandInModelBuilder.translationUnits(project);
				List<String> paths = new ArrayList<>();
				for (IFile unit : units) {
					if (unit.getLocation() != null) {
						paths.add(unit.getLocation().toOSString());
					}
				}
				IScannerInfo scannerInfo = getScannerInfo(project);
				StandaloneFastIndexer indexer = indexer(project, scannerInfo);
				indexer.rebuild(paths, monitor);
				Map<ICElement, CElementInfo> model = StandInModelBuilder.build(cproject, monitor);
				models.put(project.getName(), model);
				CModelManager.getDefault().putInfos(cproject, model);
				return Status.OK_STATUS;
			} catch (Exception e) {
				return new Status(IStatus.ERROR, CCorePlugin.PLUGIN_ID, "stand-in indexer failed on " + project.getName(), e);
			}
		}
	}

	private StandaloneFastIndexer indexer(IProject project, IScannerInfo scannerInfo) throws CoreException {
		StandaloneFastIndexer indexer = indexers.get(project.getName());
		IStandaloneScannerInfoProvider provider = new IStandaloneScannerInfoProvider() {
			@Override
			public IScannerInfo getScannerInformation(String path) {
				return scannerInfo;
			}

			@Override
			public IScannerInfo getDefaultScannerInformation(int linkageID) {
				return scannerInfo;
			}
		};
		if (indexer == null) {
			File folder = new File(stateLocation(), "standin-index");
			folder.mkdirs();
			File pdom = new File(folder, project.getName() + ".pdom");
			pdom.delete();
			Map<String, IPDOMLinkageFactory> linkages = new HashMap<>();
			linkages.put(ILinkage.C_LINKAGE_NAME, new PDOMCLinkageFactory());
			linkages.put(ILinkage.CPP_LINKAGE_NAME, new PDOMCPPLinkageFactory());
			indexer = new StandaloneFastIndexer(pdom, new LocationConverter(), linkages, provider,
					new FileEncodingRegistry(System.getProperty("file.encoding", "UTF-8")),
					file -> language(project, file), new NullLogService());
			indexer.setIndexAllFiles(true);
			indexers.put(project.getName(), indexer);
		} else {
			indexer.setScannerInfoProvider(provider);
		}
		return indexer;
	}

	private static File stateLocation() {
		try {
			return CCorePlugin.getDefault().getStateLocation().toFile();
		} catch (RuntimeException e) { // no OSGi
			return new File(System.getProperty("java.io.tmpdir"), "cdt-standin");
		}
	}

	/** C for the C content types, C++ otherwise. */
	static ILanguage language(IProject project, String fileName) {
		String id = CoreModel.getRegistedContentTypeId(project, new File(fileName).getName());
		if (id != null && (id.endsWith(".cSource") || id.endsWith(".cHeader"))) {
			return GCCLanguage.getDefault();
		}
		return GPPLanguage.getDefault();
	}

	/** Internal format: the absolute path; the location's full path is the workspace file at it, if any. */
	private static final class LocationConverter implements IIndexLocationConverter {
		@Override
		public IIndexFileLocation fromInternalFormat(String raw) {
			URI uri = new File(raw).toURI();
			String fullPath = null;
			for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri)) {
				if (file.exists()) {
					fullPath = file.getFullPath().toString();
					break;
				}
			}
			return new IndexFileLocation(uri, fullPath);
		}

		@Override
		public String toInternalFormat(IIndexFileLocation location) {
			URI uri = location.getURI();
			return "file".equals(uri.getScheme()) ? new File(uri).getAbsolutePath() : null;
		}
	}

	@Override
	public String toString() {
		return "CDT index manager (stand-in) " + Arrays.toString(indexers.keySet().toArray());
	}
}
