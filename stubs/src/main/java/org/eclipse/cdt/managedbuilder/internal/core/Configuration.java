/*
 * STAND-IN for CDT managed build's Configuration: a build configuration whose data is CDT's default
 * configuration data with a root folder holding a C and a C++ language setting (include paths, include
 * files, macros, macro files), and a builder whose managed-build switch is only recorded.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.CFolderData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDataFactory;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultFolderData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The configuration data is created once, on the first getConfigurationData call, and that same
 * object is returned on every later call.
 */
public class Configuration {

	private static final int KINDS = ICSettingEntry.INCLUDE_PATH | ICSettingEntry.INCLUDE_FILE | ICSettingEntry.MACRO
			| ICSettingEntry.MACRO_FILE;

	private final ManagedProject managedProject;
	private final String id;
	private final String name;
	private final IBuilder builder = new IBuilder() {
		private boolean managedBuildOn = true;

		@Override
		public void setManagedBuildOn(boolean on) {
			managedBuildOn = on;
		}

		@Override
		public boolean isManagedBuildOn() {
			return managedBuildOn;
		}
	};
	private CConfigurationData data;

	/**
	 * The toolChain argument is ignored, whereas the managed-build Configuration derives its tools
	 * and settings from it.
	 */
	public Configuration(ManagedProject managedProject, ToolChain toolChain, String id, String name) {
		this.managedProject = managedProject;
		this.id = id;
		this.name = name;
	}

	public ManagedProject getManagedProject() {
		return managedProject;
	}

	public IBuilder getEditableBuilder() {
		return builder;
	}

	public synchronized CConfigurationData getConfigurationData() {
		if (data == null) {
			CDefaultConfigurationData configuration = new CDefaultConfigurationData(id, name, new LanguagesFactory());
			try {
				configuration.createRootFolderData();
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
			configuration.createTargetPlatformData();
			configuration.createBuildData();
			data = configuration;
		}
		return data;
	}

	/** Gives a new root folder the C and the C++ language. */
	private static final class LanguagesFactory extends CDataFactory {
		@Override
		public CFolderData createFolderData(CConfigurationData cfg, CFolderData base, String folderId, boolean clone,
				IPath path) {
			if (base != null || path.segmentCount() != 0) {
				return super.createFolderData(cfg, base, folderId, clone, path);
			}
			return new RootFolder(folderId, path, cfg, this);
		}
	}

	private static final class RootFolder extends CDefaultFolderData {
		RootFolder(String folderId, IPath path, CConfigurationData cfg, CDataFactory factory) {
			super(folderId, path, cfg, factory);
			fLanguageDatas.add(factory.createLanguageData(cfg, this, folderId + ".c", "C", "org.eclipse.cdt.core.gcc",
					KINDS, new String[] { "org.eclipse.cdt.core.cSource", "org.eclipse.cdt.core.cHeader" }, true));
			fLanguageDatas.add(factory.createLanguageData(cfg, this, folderId + ".cpp", "C++",
					"org.eclipse.cdt.core.g++", KINDS,
					new String[] { "org.eclipse.cdt.core.cxxSource", "org.eclipse.cdt.core.cxxHeader" }, true));
		}
	}
}
