/*
 * STAND-IN for the CDT IDE plug-in class org.eclipse.cdt.core.CCorePlugin (no registry serves the CDT
 * IDE plug-in). It shadows the cut-down CCorePlugin of the joern CDT jar (this class comes first on the
 * bundle class path): the jar's logging API, the members the importer and the jar call, the rest throws
 * UnsupportedOperationException.
 */
package org.eclipse.cdt.core;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfoChangeListener;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.model.StandInIndexManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class CCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.core";
	public static final String C_NATURE_ID = PLUGIN_ID + ".cnature";
	public static final String CC_NATURE_ID = PLUGIN_ID + ".ccnature";
	public static final int STATUS_CDTPROJECT_EXISTS = 1;
	public static final int STATUS_CDTPROJECT_MISMATCH = 2;
	public static final int CDT_PROJECT_NATURE_ID_MISMATCH = 3;
	public static final int STATUS_PDOM_TOO_LARGE = 4;
	public static final String DEFAULT_INDEXER = "org.eclipse.cdt.core.fastIndexer";

	/** Read by the CDT jar; no log writer in the stand-in. */
	public org.eclipse.cdt.internal.core.CDTLogWriter cdtLog = null;

	private static CCorePlugin fgCPlugin;
	private static ResourceBundle fgResourceBundle;
	private org.eclipse.cdt.internal.core.CdtVarPathEntryVariableManager pathEntryVariableManager;

	public CCorePlugin() {
		fgCPlugin = this;
	}

	/** Starts CDT's project description manager (descriptor and external settings managers, resource listener). */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		CProjectDescriptionManager.getInstance().startup();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		CProjectDescriptionManager.getInstance().shutdown();
		super.stop(context);
	}

	/** The bundle's activator; on a plain JVM (no OSGi) an instance made on first use. */
	public static synchronized CCorePlugin getDefault() {
		if (fgCPlugin == null) {
			fgCPlugin = new CCorePlugin();
		}
		return fgCPlugin;
	}

	public static IIndexManager getIndexManager() {
		return StandInIndexManager.getInstance();
	}

	// ---- project set-up

	/** Creates (if needed) and opens the project and gives it the C nature. */
	public IProject createCProject(IProjectDescription description, IProject projectHandle,
			IProgressMonitor monitor, String projectID) throws CoreException {
		if (!projectHandle.exists()) {
			projectHandle.create(description, monitor);
		}
		if (!projectHandle.isOpen()) {
			projectHandle.open(monitor);
		}
		addNature(projectHandle, C_NATURE_ID, monitor);
		return projectHandle;
	}

	/** Adds the C++ nature (and the C nature, if missing). */
	public void convertProjectFromCtoCC(IProject projectHandle, IProgressMonitor monitor) throws CoreException {
		addNature(projectHandle, C_NATURE_ID, monitor);
		addNature(projectHandle, CC_NATURE_ID, monitor);
	}

	private static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] ids = description.getNatureIds();
		for (String id : ids) {
			if (id.equals(natureId)) {
				return;
			}
		}
		String[] newIds = new String[ids.length + 1];
		System.arraycopy(ids, 0, newIds, 0, ids.length);
		newIds[ids.length] = natureId;
		description.setNatureIds(newIds);
		project.setDescription(description, monitor);
	}

	public CoreModel getCoreModel() {
		return CoreModel.getDefault();
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return CProjectDescriptionManager.getInstance();
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return CProjectDescriptionManager.getInstance().getProjectDescription(project, write);
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CProjectDescriptionManager.getInstance().getProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		CProjectDescriptionManager.getInstance().setProjectDescription(project, des);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force,
			IProgressMonitor monitor) throws CoreException {
		CProjectDescriptionManager.getInstance().setProjectDescription(project, des, force, monitor);
	}

	public ICDescriptorManager getCDescriptorManager() {
		return CProjectDescriptionManager.getInstance().getDescriptorManager();
	}

	public ICDescriptor getCProjectDescription(IProject project, boolean create) throws CoreException {
		return getCDescriptorManager().getDescriptor(project, create);
	}

	// ---- CDT's variable and environment managers (from the jar)

	public org.eclipse.cdt.core.envvar.IEnvironmentVariableManager getBuildEnvironmentManager() {
		return org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager.getDefault();
	}

	public org.eclipse.cdt.core.cdtvariables.ICdtVariableManager getCdtVariableManager() {
		return org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager.getDefault();
	}

	public static org.eclipse.cdt.core.cdtvariables.IUserVarSupplier getUserVarSupplier() {
		return org.eclipse.cdt.internal.core.cdtvariables.UserVarSupplier.getInstance();
	}

	public synchronized org.eclipse.cdt.core.resources.IPathEntryVariableManager getPathEntryVariableManager() {
		if (pathEntryVariableManager == null) {
			pathEntryVariableManager = new org.eclipse.cdt.internal.core.CdtVarPathEntryVariableManager();
			pathEntryVariableManager.startup();
		}
		return pathEntryVariableManager;
	}

	/** Include paths and macros of the project as the stand-in index manager reads them. */
	public IScannerInfoProvider getScannerInfoProvider(IProject project) {
		return new IScannerInfoProvider() {
			@Override
			public IScannerInfo getScannerInformation(IResource resource) {
				return StandInIndexManager.getInstance().getScannerInfo(resource.getProject());
			}

			// The listener is ignored, so subscribers are never told of a change in include paths
			// or macros.
			@Override
			public void subscribe(IResource resource, IScannerInfoChangeListener listener) {
			}

			@Override
			public void unsubscribe(IResource resource, IScannerInfoChangeListener listener) {
			}
		};
	}

	/**
	 * Empty body; CDT's method drops the provider cached for the project.
	 */
	public void resetCachedScannerInfoProvider(IProject project) {
	}

	/** The content type of the file name, from the platform's content type manager; C headers are C++ headers in a C++ project. */
	public static IContentType getContentType(IProject project, String filename) {
		IContentType type = Platform.getContentTypeManager().findContentTypeFor(filename);
		if (type != null && type.getId().equals(PLUGIN_ID + ".cHeader") && project != null
				&& CoreModel.hasCCNature(project)) {
			type = Platform.getContentTypeManager().getContentType(PLUGIN_ID + ".cxxHeader");
		}
		return type;
	}

	/**
	 * Fixed false; CDT reads this from its preferences.
	 */
	public boolean useStructuralParseMode() {
		return false;
	}

	/**
	 * Fixed true; CDT reads this from its preferences.
	 */
	public static boolean showSourceRootsAtTopOfProject() {
		return true;
	}

	public static String getOption(String option) {
		if (Platform.getPreferencesService() == null) {
			return null;
		}
		return Platform.getPreferencesService().getString(PLUGIN_ID, option, null, null);
	}

	/**
	 * Always a new empty map; CDT's holds the option values with their defaults.
	 */
	public static HashMap<String, String> getOptions() {
		return new HashMap<>();
	}

	public static String getResourceString(String key) {
		try {
			if (fgResourceBundle == null) {
				fgResourceBundle = ResourceBundle.getBundle("org.eclipse.cdt.internal.core.CCorePluginResources");
			}
			return fgResourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}

	public static String getFormattedString(String key, String arg) {
		return MessageFormat.format(getResourceString(key), arg);
	}

	public static String getFormattedString(String key, String[] args) {
		return MessageFormat.format(getResourceString(key), (Object[]) args);
	}

	// ---- logging, as the joern jar's CCorePlugin has it

	public static Version getCDTFeatureVersion() {
		return fgCPlugin != null && fgCPlugin.getBundle() != null ? fgCPlugin.getBundle().getVersion() : Version.emptyVersion;
	}

	public static IStatus createStatus(String msg) {
		return createStatus(msg, null);
	}

	public static IStatus createStatus(String msg, Throwable e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
	}

	public static void log(String e) {
		log(createStatus(e));
	}

	public static void log(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg));
	}

	public static void logStackTrace(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg, new Exception()));
	}

	public static void log(String message, Throwable e) {
		log(createStatus(message, e));
	}

	public static void log(Throwable e) {
		log(createStatus(e.getMessage() == null ? e.getClass().getName() : e.getMessage(), e));
	}

	/**
	 * Without a started bundle, statuses below WARNING are dropped and the rest printed to
	 * standard error; CDT always logs to the plug-in log.
	 */
	public static void log(IStatus status) {
		CCorePlugin plugin = fgCPlugin;
		if (plugin != null && plugin.getBundle() != null) {
			plugin.getLog().log(status);
		} else if (status.getSeverity() >= IStatus.WARNING) {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	// ---- members the CDT jar calls that this stand-in does not serve

	private static UnsupportedOperationException unsupported(String name) {
		return new UnsupportedOperationException("CCorePlugin stand-in: " + name + " is not served");
	}


	/** The OSGi service of that type, or null. */
	public static <T> T getService(Class<T> service) {
		org.osgi.framework.BundleContext context = fgCPlugin == null || fgCPlugin.getBundle() == null ? null
				: fgCPlugin.getBundle().getBundleContext();
		org.osgi.framework.ServiceReference<T> reference = context == null ? null : context.getServiceReference(service);
		return reference == null ? null : context.getService(reference);
	}



	public org.eclipse.cdt.core.resources.IConsole getConsole() {
		throw unsupported("getConsole");
	}

	public boolean isNewStyleProject(IProject project) {
		throw unsupported("isNewStyleProject");
	}

	public static org.eclipse.cdt.core.dom.ast.tag.ITagService getTagService() {
		throw unsupported("getTagService");
	}

	public static IPositionTrackerManager getPositionTrackerManager() {
		throw unsupported("getPositionTrackerManager");
	}

	public org.eclipse.cdt.core.settings.model.ICConfigExtensionReference[] getDefaultBinaryParserExtensions(
			IProject project) throws CoreException {
		throw unsupported("getDefaultBinaryParserExtensions");
	}

	/** A parser that takes no file for a binary: the stand-in serves no binaries. */
	public IBinaryParser getDefaultBinaryParser() throws CoreException {
		return new IBinaryParser() {
			@Override
			public IBinaryFile getBinary(byte[] hints, org.eclipse.core.runtime.IPath path) {
				return null;
			}

			@Override
			public IBinaryFile getBinary(org.eclipse.core.runtime.IPath path) {
				return null;
			}

			@Override
			public String getFormat() {
				return "none";
			}

			@Override
			public boolean isBinary(byte[] hints, org.eclipse.core.runtime.IPath path) {
				return false;
			}

			@Override
			public int getHintBufferSize() {
				return 0;
			}

			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}

	public IBinaryParser getBinaryParser(String id) throws CoreException {
		throw unsupported("getBinaryParser");
	}
}
