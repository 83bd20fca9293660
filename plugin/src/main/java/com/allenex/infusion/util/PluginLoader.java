/*
 * Registers with the shared metamodel five entity groups, a LOC property and a duplication filter.
 * Each group lambda scans the system's entities again each time it is called. It keeps only
 * entities of statute 1 that pass a type test, so the statute-3 placeholders for unresolved code
 * never enter a group.
 */
package com.allenex.infusion.util;

import com.allenex.duplication.SuffixTreeProcessor;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.GlobalFunction;
import com.allenex.memoria.core.Method;
import com.allenex.memoria.core.NamedModelElement;
import com.allenex.metameta.metamodel.Loader;
import com.allenex.metameta.metamodel.MetaModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Registers the groups, the LOC property and the "Significant Duplication" filter and design
 * problem with the metamodel.
 */
public class PluginLoader {

	public static void loadPlugins(Loader.ApplicationType applicationType) {
		MetaModel metaModel = MetaModel.instance();
		// This group includes constructors; the next two groups split it by isConstructor.
		metaModel.addGroup("method group", system -> select(system, e -> e instanceof Method));
		metaModel.addGroup("regular methods",
				system -> select(system, e -> e instanceof Method && !((Method) e).isConstructor()));
		metaModel.addGroup("creational methods",
				system -> select(system, e -> e instanceof Method && ((Method) e).isConstructor()));
		metaModel.addGroup("function group", system -> select(system, e -> e instanceof GlobalFunction));
		metaModel.addGroup("file group", system -> select(system, e -> e instanceof File));
		// Files give their stored line count, and every other entity gives the length of its
		// location's line array; either value is widened to double.
		metaModel.addProperty("LOC", e -> (double) (e instanceof File ? ((File) e).getNumberOfLines()
				: e.getLocation().getLines().length));
		// An entity passes only when its duplication result is a non-empty list; a missing result
		// counts as no duplication.
		metaModel.addFilter("Significant Duplication", e -> {
			List<?> chains = (List<?>) e.getResult(SuffixTreeProcessor.DUPLICATION);
			return chains != null && !chains.isEmpty();
		}, true);
	}

	/**
	 * The system's entities of the analysed sources (statute 1) that the test accepts.
	 */
	private static List<NamedModelElement> select(com.allenex.memoria.core.System system,
			Predicate<NamedModelElement> test) {
		List<NamedModelElement> selected = new ArrayList<NamedModelElement>();
		for (NamedModelElement element : system.getEntities()) {
			// The statute is checked first, so the test predicate runs only on entities of statute
			// 1.
			if (element.getStatute() == 1 && test.test(element)) {
				selected.add(element);
			}
		}
		return selected;
	}
}
