/*
 * Drives the C and C++ configure wizards in a real WizardDialog that does not block: it fills the
 * pages, presses Next and Finish by calling the dialog's handlers, then runs buildModel and
 * compares the fields it filled with the expected values. The C test makes a new configuration on
 * the pages; the C++ test loads an .nfs file. Both run only when DISPLAY is set, since SWT needs a
 * display.
 */
package com.allenex.infusion.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.allenex.infusion.gui.rcp.SourceWizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The C and C++ wizards in a real dialog: their pages are filled, Finish is pressed, and the host's
 * buildModel hands the pages' values to the model creator.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+", disabledReason = "SWT needs a display: xvfb-run -a")
class ConfigureWizardsTest {

	@TempDir
	Path dir;

	private Path source;

	/** A dialog whose Next and Finish the test presses. */
	private static class Dialog extends WizardDialog {
		Dialog(SourceWizard wizard) {
			super(null, wizard);
			// Without blocking, open() returns, and the test can go on calling the dialog.
			setBlockOnOpen(false);
			open();
		}

		void next(int times) {
			for (int i = 0; i < times; i++) {
				// nextPressed and finishPressed are WizardDialog's own button handlers, called
				// directly instead of clicking.
				nextPressed();
			}
		}

		int finish() {
			finishPressed();
			// The code is Window.OK only when the wizard's performFinish returned true; otherwise
			// the dialog stays open.
			return getReturnCode();
		}
	}

	/** What buildModel filled in for the creator. */
	private static List<Object> seen(String projectName, String sourcePath, String includes, List<String> macros,
			Map<String, List<String>> subsystems) {
		// Packing the five values in one list lets a single assertEquals compare them in order and
		// show all of them on failure.
		return Arrays.asList(projectName, sourcePath, includes, macros, subsystems);
	}

	/**
	 * These subclasses exist only to read the fields that buildModel fills.
	 */
	private static class CWizard extends ConfigureCProjectWizard {
		List<Object> seen() {
			return ConfigureWizardsTest.seen(projectName, getSourcePath(), includes, macros, subsystemConfiguration.getSubsystems());
		}
	}

	private static class CPPWizard extends ConfigureCPPProjectWizard {
		List<Object> seen() {
			return ConfigureWizardsTest.seen(projectName, getSourcePath(), includes, macros, subsystemConfiguration.getSubsystems());
		}
	}

	@BeforeEach
	void sourceTree() throws Exception {
		// Creates the SWT display on the test thread before any dialog is built.
		Display.getDefault();
		source = dir.resolve("demo");
		Files.createDirectories(source.resolve("lib"));
		// demo holds main.c and an empty lib folder.
		Files.writeString(source.resolve("main.c"), "int main() { return 0; }\n");
	}

	@Test
	void cWizardWithANewConfiguration() {
		CWizard wizard = new CWizard();
		wizard.setSourcePath(source.toString());
		Dialog dialog = new Dialog(wizard);
		((SelectConfigurationPage) wizard.getStartingPage()).createNewConfiguration();
		((IncludeFoldersPage) wizard.getPage("Include paths")).update(List.of("/opt/include"));
		((MacroPage) wizard.getPage("Macro symbols")).update(List.of("DEBUG=1"));
		// Moves on two pages before the Subsystems page is read.
		dialog.next(2);
		SubsystemsPage subsystems = (SubsystemsPage) wizard.getPage("Subsystems");
		// The folder element found under "lib" becomes the one folder of subsystem "library".
		subsystems.addSubsystem("library", List.of(subsystems.folderElementMap.get("lib")));
		assertEquals(Window.OK, dialog.finish());

		wizard.buildModel();
		// The project name is the source folder's name, and the includes come back joined, each
		// followed by a path separator.
		assertEquals(seen("demo", source.toString(), "/opt/include" + File.pathSeparator, List.of("DEBUG=1"),
				Map.of("library", List.of("lib"))), wizard.seen());
	}

	@Test
	void cppWizardWithALoadedConfiguration() throws Exception {
		Path configuration = dir.resolve("demo.nfs");
		// The .nfs text has section headers, one INCLUDE line, one MACRO line, then subsystem
		// "@all" with folders "." and "lib", and an empty line at the end.
		Files.write(configuration, List.of("----------Project includes------------", "INCLUDE: /opt/include",
				"----------Project macros--------------", "MACRO: VERSION=2",
				"----------Subsystem configuration-----", "@all", ".", "lib", ""));
		CPPWizard wizard = new CPPWizard();
		wizard.setSourcePath(source.toString());
		Dialog dialog = new Dialog(wizard);
		((SelectConfigurationPage) wizard.getStartingPage()).loadConfiguration(configuration.toString());
		dialog.next(3);
		assertEquals(Window.OK, dialog.finish());

		wizard.buildModel();
		// "." in the file comes back as "", the key of the source folder itself.
		assertEquals(seen("demo", source.toString(), "/opt/include" + File.pathSeparator, List.of("VERSION=2"),
				Map.of("all", List.of("", "lib"))), wizard.seen());
	}
}
