/*
 * Reads the command line, builds the system's model in one of three ways, and prints or writes the
 * system's result page. Each way completes one shared CompletableFuture with the built system or
 * null. start then blocks on it, so whichever completion comes first wins. A null result ends with
 * exit code 1 before any model is saved or any page is written.
 */
package com.allenex.infusion.batch;

import com.allenex.infusion.gui.LightweightJavaModelCreator;
import com.allenex.infusion.gui.loadlistener.Status;
import com.allenex.infusion.metamodel.IModelBuilder;
import com.allenex.infusion.util.ConsoleMonitor;
import com.allenex.infusion.util.IBatchModelBuilder;
import com.allenex.infusion.util.ModelUtil;
import com.allenex.infusion.util.PluginLoader;
import com.allenex.infusion.wizard.subsystems.FolderElement;
import com.allenex.memoria.core.System;
import com.allenex.memoria.importer.cdt.ModelBuilder;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.links.HtmlLinkVisitor;
import com.allenex.progress.SWTProgressIncrement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The headless start: analyses a source folder and prints the system's result page.
 * Arguments: c|cpp|cpp-model|java FOLDER [-include DIR]... [-macro NAME=VALUE]... [-rules FILE] [-output FILE]
 * [-model FILE]; cpp-model builds through the CDT importer's IModelBuilder, -model saves the model.
 */
public class HeadlessApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		List<String> args = Arrays.asList(Platform.getApplicationArgs());
		// At least two arguments are needed; with fewer, get throws before anything is built.
		String source = new File(args.get(1)).getAbsolutePath();
		// the root package's location (the source folder), as the wizards' subsystems pages set it
		FolderElement.rootPath = source;
		List<String> includes = new ArrayList<String>();
		ArrayList<String> macros = new ArrayList<String>();
		InputStream rules = null;
		String output = null;
		String model = null;
		// Options are read as name and value pairs from the third argument on, and an unknown name
		// skips its pair. With cpp src -include inc -output out.html, i takes the values 2 and 4,
		// then stops at 6 because 7 is not below the size 6. A trailing name without a value is
		// ignored.
		for (int i = 2; i + 1 < args.size(); i += 2) {
			String value = args.get(i + 1);
			switch (args.get(i)) {
			case "-include":
				includes.add(new File(value).getAbsolutePath());
				break;
			case "-macro":
				macros.add(value);
				break;
			case "-rules":
				// When an option is repeated, -rules, -output and -model keep the last value,
				// while -include and -macro gather every value.
				rules = new FileInputStream(value);
				break;
			case "-output":
				output = value;
				break;
			case "-model":
				model = value;
				break;
			}
		}
		CompletableFuture<System> built = new CompletableFuture<System>();
		if (args.get(0).equals("java")) {
			LightweightJavaModelCreator creator = new LightweightJavaModelCreator();
			// Completes with the system whatever status the creator reports, so an ERROR still
			// yields whatever system it passed.
			creator.addListener((system, linkVisitor, status) -> built.complete(system));
			try {
				creator.parseCodeAndBuildModel(null, source, rules, null);
			} catch (Exception e) {
				// the creator printed it, and no model is made
			}
			// Has no effect if the listener already completed the future; otherwise the creator
			// finished or failed without reporting, and the result is null.
			built.complete(null);
		} else if (args.get(0).equals("cpp-model")) {
			MetaModel.closeMetaModel();
			PluginLoader.loadPlugins(Loader.ApplicationType.UI_APPLICATION);
			IModelBuilder builder = new ModelBuilder();
			MetaModel.instance().setSystem(builder.buildModel(Languages.TYPE_CPP, null, source, null, "", rules,
					new SWTProgressIncrement(new ConsoleMonitor())));
			// The language is set on the metamodel's system after it is built, before the future
			// hands that system on.
			MetaModel.instance().getSystem().theLanguage = Languages.TYPE_CPP;
			built.complete(MetaModel.instance().getSystem());
		} else {
			// Any first argument other than java, cpp-model or c, including cpp, uses the C++
			// batch builder.
			IBatchModelBuilder builder = args.get(0).equals("c") ? new CBatchModelBuilder() : new CPPBatchModelBuilder();
			builder.addListener((system, linkVisitor, status) -> built.complete(status == Status.OK ? system : null));
			// Include folders are joined by the platform separator, so /a and /b become /a:/b on
			// Unix. The future is also completed with null when compute itself returns ERROR.
			if (builder.compute(new File(source).getName(), source, output, null, rules,
					String.join(File.pathSeparator, includes), macros, HtmlLinkVisitor::new) == Status.ERROR) {
				built.complete(null);
			}
		}
		// Blocks until one of the branches above has completed the future.
		System system = built.get();
		if (system == null) {
			java.lang.System.err.println("The analysis failed.");
			return Integer.valueOf(1);
		}
		if (model != null) {
			// The model is saved only after a successful build, and before the page is produced.
			new ModelUtil().createDat(model, false);
		}
		String page = system.getPage(new HtmlLinkVisitor());
		if (output != null) {
			// Files.writeString writes UTF-8 and replaces any file already at that path.
			Files.writeString(Paths.get(output), page);
		} else {
			java.lang.System.out.print(page);
		}
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}
}
