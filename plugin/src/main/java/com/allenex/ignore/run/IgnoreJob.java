package com.allenex.ignore.run;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Reads the ignore rules that the importer wrote to the projects' rules.ign, one rule a line: the
 * name of a duplication chain as the result page shows it.
 */
public class IgnoreJob {

	private final String name;

	private final ArrayList<String> ignoredDuplicationChains = new ArrayList<String>();

	public IgnoreJob(String name) {
		this.name = name;
	}

	public void runIgnoreVisitors() throws Exception {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			IFile rules = project.getFile("rules.ign");
			if (rules.exists()) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(rules.getContents()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim().length() > 0) {
							ignoredDuplicationChains.add(line.trim());
						}
					}
				}
			}
		}
	}

	public ArrayList<String> getIgnoredDuplicationChains() {
		return ignoredDuplicationChains;
	}
}
