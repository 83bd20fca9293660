/*
 * Starts Equinox inside this JVM from the assembled runtime's config.ini with the test classes
 * added as one more bundle, then calls JavaWizardRun.run by reflection through the plug-in's class
 * loader. The framework is shut down in finally before the returned list is checked.
 */
package com.allenex.infusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The Java wizard in the assembled Equinox runtime, started in this JVM (the wizard needs the workspace):
 * JavaWizardRun, in a fragment of the plug-in made of the test classes, fills its pages in a real dialog,
 * presses Finish and calls buildModel, which hands the source folder, the ignore rules and the subsystems to
 * JavaModelCreator.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+", disabledReason = "SWT needs a display: xvfb-run -a")
class JavaWizardIT {

	@TempDir
	Path dir;

	@Test
	@SuppressWarnings("unchecked")
	void javaWizard() throws Exception {
		// The same Java tree and rules file as the headless test, so the page is expected to show
		// the same duplication.
		Path source = HeadlessStartIT.writeJavaFolder(dir);
		Path rules = HeadlessStartIT.write(dir, "rules.ign", "Main.report ~ Main.summary");
		// Resolved against the working directory, which must hold the built target/eclipse.
		Path eclipse = Paths.get("target/eclipse").toAbsolutePath();
		Properties config = new Properties();
		try (InputStream in = Files.newInputStream(eclipse.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		Map<String, String> properties = new HashMap<String, String>();
		config.forEach((key, value) -> properties.put((String) key, (String) value));
		// reference: installs the test-classes folder in place, without copying, after the
		// runtime's own bundles.
		properties.put("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:"
				+ Paths.get("target/test-classes").toUri());
		properties.put("osgi.syspath", eclipse.resolve("plugins").toString());
		properties.put("osgi.install.area", eclipse.toUri().toString());
		// Configuration and workspace go in the temporary folder, so each run starts from empty
		// ones.
		properties.put("osgi.configuration.area", dir.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area", dir.resolve("workspace").toUri().toString());
		// These properties count only when set before startup.
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		List<String> result;
		try {
			Bundle plugin = Arrays.stream(context.getBundles())
					.filter(bundle -> bundle.getSymbolicName().equals("com.allenex.infusion")).findFirst().get();
			// Loaded through the plug-in bundle, since the fragment's classes share its loader;
			// invoke gets null because run is static, and subsystem app covers folder geo/app.
			result = (List<String>) plugin.loadClass("com.allenex.infusion.gui.JavaWizardRun")
					.getMethod("run", String.class, String.class, String.class, String.class)
					.invoke(null, source.toString(), rules.toString(), "app", "geo/app");
		} finally {
			EclipseStarter.shutdown();
		}
		String page = result.get(0);
		assertTrue(page.contains("<p>Language: TYPE_JAVA</p>"), page);
		assertTrue(page.contains("<tr><td>method group</td><td>6</td>"), page);
		assertTrue(page.contains(": 22 lines (Main.report ~ Main.summary)</li>"), page);
		// The expected text is the one line HeadlessStartIT.write put in rules.ign, with its
		// newline.
		assertEquals("Main.report ~ Main.summary\n", result.get(1));
		assertTrue(result.contains("app"), result.toString());
		assertTrue(Files.exists(source.resolve("geo/app/Main.java")));
	}
}
