/*
 * Exercises the C/C++ configuration pages without a dialog. A SourceWizard subclass holds the
 * select, include, macro and subsystems pages, handleDir scans a temp folder tree, and two
 * subsystems are defined from its folder elements. One test checks the folder keys and the
 * resulting subsystem map. The other saves an .nfs file and loads it into new pages, expecting the
 * same includes, macros and subsystems.
 */
package com.allenex.infusion.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.gui.rcp.SourceWizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The subsystems the C/C++ pages build from a folder tree, and their .nfs round trip.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+", disabledReason = "SWT needs a display: xvfb-run -a")
class SubsystemsConfigurationTest {

	@TempDir
	Path dir;

	private Path source;

	/**
	 * The C/C++ pages in their wizard order, without a dialog.
	 */
	private static class Pages extends SourceWizard {
		/**
		 * The select page is shared with the include and macro pages, and the macro page with the
		 * subsystems page.
		 */
		final SelectConfigurationPage select = new SelectCAndCPPConfigurationPage();
		final CAndCPPSubsystemsPage subsystems;

		Pages(String sourcePath) {
			MacroPage macroPage = new MacroPage(select);
			subsystems = new CAndCPPSubsystemsPage(this, macroPage);
			// Pages are added in wizard order: select, includes, macros, subsystems.
			addPage(select);
			addPage(new IncludeFoldersPage(select));
			addPage(macroPage);
			addPage(subsystems);
			setSourcePath(sourcePath);
		}

		/**
		 * Finishing does nothing here, and addListener below ignores its listener.
		 */
		public boolean performFinish() {
			return true;
		}

		public void addListener(ILoadProjectListener listener) {
		}
	}

	@BeforeEach
	void sourceTree() throws Exception {
		Display.getDefault(); // a JFace wizard needs a display
		source = dir.resolve("src");
		Files.createDirectories(source.resolve("a"));
		Files.createDirectories(source.resolve("b/c"));
		// The tree is src/a, src/b/c and the file src/b/main.c.
		Files.createFile(source.resolve("b/main.c"));
	}

	/** Two subsystems: the source folder itself with a, and b with b/c. */
	private Pages definedPages() {
		Pages pages = new Pages(source.toString());
		// Scans from the source folder; the map keys are paths relative to it, with "" for the
		// folder itself.
		pages.subsystems.handleDir(source.toString(), null);
		Map<String, com.allenex.infusion.wizard.subsystems.FolderElement> folders = pages.subsystems.folderElementMap;
		pages.subsystems.addSubsystem("core", Arrays.asList(folders.get(""), folders.get("a")));
		// File.separator builds the nested key the way the scan writes it on this platform.
		pages.subsystems.addSubsystem("ui", Arrays.asList(folders.get("b"), folders.get("b" + File.separator + "c")));
		return pages;
	}

	@Test
	void subsystemsOfAFolderTree() {
		Pages pages = definedPages();
		// Keys come in scan order: the source folder, a, b, then b/c.
		assertEquals(List.of("", "a", "b", "b" + File.separator + "c"), List.copyOf(pages.subsystems.folderElementMap.keySet()));
		assertEquals(Map.of("core", List.of("", "a"), "ui", List.of("b", "b" + File.separator + "c")),
				pages.subsystems.getSubsystemConfiguration().getSubsystems());
	}

	@Test
	void configurationFileRoundTrip() throws Exception {
		Pages saved = definedPages();
		// Runs before getSubsystemMap is read for saving.
		saved.subsystems.prepareSubsystemMap();
		List<String> includes = List.of("/opt/include", "/usr/local/include");
		List<String> macros = List.of("DEBUG=1", "VERSION=2");
		String file = dir.resolve("project").toString();
		// Saved under the name "project", which the loader below reads back as "project.nfs".
		ExportSelectionAdapterForCpp.saveConfigurationFile(file, saved.subsystems.getSubsystemMap().values(), includes, macros);

		Pages loaded = new Pages(source.toString());
		loaded.select.loadConfiguration(file + ".nfs");
		// Includes and macros are read from the select page, which loadConfiguration filled.
		assertEquals(includes, loaded.select.getIncludeFiles());
		assertEquals(macros, loaded.select.getMacros());
		assertEquals(saved.subsystems.getSubsystemConfiguration().getSubsystems(),
				loaded.subsystems.getSubsystemConfiguration().getSubsystems());
	}
}
