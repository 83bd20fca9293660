/*
 * Supplies CDT with external settings read from a FileProjectConfig. For each source path, its
 * include paths become local include entries and its macro definitions become macro entries, and
 * all of them go into a single external setting.
 */
package com.allenex.memoria.importer.cdt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.CExternalSetting;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.extension.CExternalSettingProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class DefaultCExternalSettingProvider extends CExternalSettingProvider {

	public static final String ID = "externalSettings";

	@Override
	public CExternalSetting[] getSettings(IProject project, ICConfigurationDescription cfg) {
		List<ICSettingEntry> pathEntries = new ArrayList<ICSettingEntry>();

		// A new config is built on every call, so its constructor rereads the config file each
		// time CDT asks for settings.
		AbstractProjectConfig projConfig = new FileProjectConfig();
		for (String sourcePath : projConfig.getSourcePaths()) {
			// Both maps need an entry for every listed source path, because a missing key makes
			// get return null and the loop throws a NullPointerException.
			for (String includePath : projConfig.getIncludePathsMap().get(sourcePath)) {
				pathEntries.add(new CIncludePathEntry(new Path(includePath),
						ICSettingEntry.LOCAL));
			}
			for (Map.Entry<String, String> macroDef : projConfig.getMacroDefsMap()
					.get(sourcePath).entrySet()) {
				pathEntries.add(new CMacroEntry(macroDef.getKey(), macroDef.getValue(), 0));
			}
		}

		ICSettingEntry[] settings =
				pathEntries.toArray(new ICSettingEntry[pathEntries.size()]);
		return new CExternalSetting[] { new CExternalSetting(null, null,
				null, settings)
		};
	}
}
