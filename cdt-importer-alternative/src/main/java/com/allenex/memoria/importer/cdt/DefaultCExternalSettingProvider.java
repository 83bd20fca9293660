/*
 * Supplies CDT with extra include-path and macro entries for a project, taken from a project.cfg
 * file in the project's folder on disk. For each source path the config lists, the include paths
 * and macros mapped to that path become setting entries. All of them are returned together in a
 * single external setting.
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

/** 
 * <i>CDTeed</i>
 *  
 * CDT External Setting Provider extension point. We here inject our project 
 * configuration consisting of include paths, and macro definitions.
 */
public class DefaultCExternalSettingProvider extends CExternalSettingProvider {

	public static final String ID= "externalSettings"; //$NON-NLS-1$

	public DefaultCExternalSettingProvider() {
		/* nothing to do */		
	}

	@Override
	public CExternalSetting[] getSettings(IProject project,	
								          ICConfigurationDescription confDesc) {
		List<ICSettingEntry> entries= new ArrayList<ICSettingEntry>();
		
		// A new config object is built on every call, from project.cfg under the project's
		// filesystem location rather than a workspace path.
		AbstractProjectConfig config= new FileProjectConfig(project.getLocation().append("project.cfg").toOSString());
		
		List<String> incPathSet= null;
		Map<String,String> macroSet= null;
	
		for ( String arch : config.getSourcePaths() ) {
			// include paths
			incPathSet= config.getIncludePathsMap().get(arch);
			for (String path : incPathSet) {
				// The LOCAL flag marks each path as local to the workspace rather than a system
				// include directory.
				entries.add(new CIncludePathEntry(new Path(path), 
												ICSettingEntry.LOCAL));
			}
			
			// macro definitions
			macroSet= config.getMacroDefsMap().get(arch);
			for (Map.Entry<String, String> macro : macroSet.entrySet()) {
				entries.add(new CMacroEntry(macro.getKey(), macro.getValue(), 
								            0));
			}
		}
				
		ICSettingEntry[] settings= entries.toArray(
						new ICSettingEntry[entries.size()]);

		// The three nulls put no limit on language, content type or file extension, so the entries
		// apply to every one of them.
		return new CExternalSetting[] { new CExternalSetting(
										null,
										null,
										null,
										settings) };
	}

}
