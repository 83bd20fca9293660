/*
 * Keeps the plug-in's running instance in a static field, set when the bundle starts, and a
 * preference store made with each instance.
 */
package com.allenex.infusion;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator; its preference store holds the analyses' settings.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	private final IPreferenceStore preferenceStore = new PreferenceStore();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Until start has run, getDefault returns null; a later start replaces the instance.
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
}
