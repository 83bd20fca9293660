/*
 * Tags each entity of a system with the names of the metamodel's registered design problems whose
 * filter accepts it.
 */
package com.allenex.infusion.plugins.util;

import com.allenex.memoria.core.NamedModelElement;
import com.allenex.memoria.core.System;
import com.allenex.metameta.metamodel.MetaModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the registered design problems on the system's entities before a page shows them.
 */
public class DesignFlawInAdvanceComputer {

	public static final String DESIGN_PROBLEMS = "design problems";

	public void computeDesignProblemsInAdvance(System system, IProgressMonitor monitor) {
		monitor.setTaskName("Computing design problems...");
		for (NamedModelElement entity : system.getEntities()) {
			List<String> problems = new ArrayList<String>();
			for (String problem : MetaModel.instance().getDesignProblems()) {
				// Every registered problem name must have a filter, because the lookup is used
				// without a null check.
				if (MetaModel.instance().getFilter(problem).test(entity)) {
					problems.add(problem);
				}
			}
			// Every entity gets a list, which is empty when no filter accepts it.
			entity.setResult(DESIGN_PROBLEMS, problems);
		}
	}
}
