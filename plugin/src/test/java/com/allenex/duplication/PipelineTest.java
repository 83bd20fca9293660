/*
 * Builds a one-file C model by hand before each test, then runs the duplication search, the
 * filters and page rendering over it. Setup clears the process-wide state (metamodel, page cache,
 * anchor numbering), loads the plug-ins, writes calc.c and registers three GlobalFunctions whose
 * locations are character spans of the generated text. searchDuplications joins the function
 * groups, runs the suffix-tree processor with fixed parameters, and then hands any chains to be
 * ignored to DuplicationUtil.
 */
package com.allenex.duplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenex.infusion.plugins.util.DesignFlawInAdvanceComputer;
import com.allenex.infusion.plugins.util.SeverityMap;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.PluginLoader;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.Location;
import com.allenex.memoria.core.System;
import com.allenex.memoria.utils.HtmlPageCleaner;
import com.allenex.metameta.abstractions.entities.GroupEntity;
import com.allenex.metameta.abstractions.managers.ResourceManager;
import com.allenex.metameta.metamodel.Languages;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.links.HtmlLinkVisitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analyses the model creators run, on a C file of three functions: f and g share 22 lines,
 * h shares 10 of them.
 */
class PipelineTest {

	@TempDir
	Path dir;

	private System system;

	@BeforeEach
	void buildModel() throws Exception {
		// These statics survive from test to test, so they are reset first; without clearing the
		// links, f would not reliably get anchor "e1".
		MetaModel.closeMetaModel();
		HtmlPageCleaner.reinitializeThePageCleaner();
		ResourceManager.clearLinksMap();
		// Loaded after closeMetaModel, so anything the plug-ins put on the metamodel goes to the
		// new instance.
		PluginLoader.loadPlugins(Loader.ApplicationType.UI_APPLICATION);
		StringBuilder shared = new StringBuilder();
		// The shared block is 22 statements, from "  x = x * 0;" to "  x = x * 21;".
		for (int i = 0; i < 22; i++) {
			shared.append("  x = x * ").append(i).append(";\n");
		}
		String text = "int f(int x) {\n" + shared + "  return x;\n}\n\n"
				+ "int g(int x) {\n  x++;\n" + shared + "}\n\n"
				+ "int h(int x) {\n" + shared.substring(0, shared.indexOf("x * 10;")) + "  return 0;\n}\n";
		// writeString returns the path it wrote, which serves as the file's path below.
		Path source = Files.writeString(dir.resolve("calc.c"), text);
		DefaultModelRepository repository = DefaultModelRepository.getNewModelRepository();
		repository.createSystem(null, "calc");
		// createSystem gets no subsystem configuration, and the file is registered with the temp
		// folder as its folder.
		File file = repository.addFile("calc.c", new File(source.toString(), "calc.c"), source.toString(),
				dir.toString());
		file.setStatute(1);
		for (String name : new String[] { "f", "g", "h" }) {
			GlobalFunction function = new GlobalFunction(name);
			function.setStatute(1);
			Location location = new Location(file);
			// Spans are character offsets into text, from "int name(" to one past the index of the
			// first closing brace that ends a line after it.
			int start = text.indexOf("int " + name + "(");
			location.setStartChar(start);
			location.setEndChar(text.indexOf("}\n", start) + 1);
			function.setLocation(location);
			// Functions go into the file's module in the order f, g, h, and the tests take element
			// 0 of the function group as f.
			file.getModule().addFunction(function);
		}
		system = repository.getSystem();
		// The page test expects this language to appear as "Language: TYPE_C".
		system.theLanguage = Languages.TYPE_C;
		MetaModel.instance().setSystem(system);
	}

	private GroupEntity searchDuplications(String... ignoredChains) {
		// union keeps the first group's order and lists an element found in both groups once.
		GroupEntity functions = system.getGroup("regular methods").union(system.getGroup("function group"));
		SuffixTreeProcessor processor = new SuffixTreeProcessor(functions, null);
		// The same Parameters object is passed on to ignoreCodeFragments below.
		Parameters parameters = new Parameters(20, 2, 3, false);
		processor.setParams(parameters);
		processor.run();
		processor.attachResultsToMethods();
		// Chains to ignore are named like "f ~ g"; only the elements that pass "Significant
		// Duplication" are passed along.
		DuplicationUtil.ignoreCodeFragments(Arrays.asList(ignoredChains), functions.applyFilter("Significant Duplication"),
				parameters);
		// Returns the joined group itself, so tests filter it again after the ignore step.
		return functions;
	}

	@Test
	void groupsAndTheirLinesOfCode() {
		assertEquals(3, system.getGroup("function group").size());
		assertEquals(0, system.getGroup("method group").size());
		assertEquals(1, system.getGroup("file group").size());
		assertEquals(0, system.getTestGroup("function group").size());
		// 25 + 25 + 13 = 63 lines, from the counts above; the expected value is written as a
		// double so it boxes to Double like the sum, since an int would box to Integer and not be
		// equal.
		assertEquals(25.0 + 25.0 + 13.0, system.getGroup("function group").getProperty("LOC").aggregate("sum").getValue());
	}

	@Test
	void findsTheChainAboveTheThresholdsOnly() {
		GroupEntity significant = searchDuplications().applyFilter("Significant Duplication");
		// Two of the three functions pass the filter.
		assertEquals(2, significant.size());
		// getResult is untyped, so it is cast to a List whose first item is the chain.
		DuplicationChain chain = (DuplicationChain) ((java.util.List<?>) significant.getElements().get(0)
				.getResult(SuffixTreeProcessor.DUPLICATION)).get(0);
		assertEquals("f ~ g", chain.getName());
		assertEquals(22, chain.getLength());
	}

	@Test
	void ignoredChainIsDropped() {
		// With "f ~ g" ignored no element passes, and the first function's duplication result is
		// an empty list.
		assertEquals(0, searchDuplications("f ~ g").applyFilter("Significant Duplication").size());
		assertEquals(Collections.emptyList(), system.getGroup("function group").getElements().get(0)
				.getResult(SuffixTreeProcessor.DUPLICATION));
	}

	@Test
	void pageShowsGroupsDuplicationsAndDesignProblems() {
		// The page is rendered only after duplications, design problems and severities have been
		// computed, and its assertions cover what these steps produce.
		searchDuplications();
		new DesignFlawInAdvanceComputer().computeDesignProblemsInAdvance(system, new NullProgressMonitor());
		SeverityMap.getInstance().updateSeverityMap();
		String page = system.getPage(new HtmlLinkVisitor());
		assertTrue(page.contains("<h1>calc</h1>"), page);
		assertTrue(page.contains("Language: TYPE_C"), page);
		// Three functions and 63 lines, as summed in groupsAndTheirLinesOfCode.
		assertTrue(page.contains("<tr><td>function group</td><td>3</td><td>63</td></tr>"), page);
		// Anchors e1 and e2 hold only because setup cleared the numbering and f is linked first.
		assertTrue(page.contains("<a href=\"#e1\">f</a> ~ <a href=\"#e2\">g</a>: 22 lines (f ~ g)"), page);
		assertTrue(page.contains("<a href=\"#e1\">f</a>: severity 1"), page);
	}
}
