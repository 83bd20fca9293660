/*
 * Entry visitor for a C project: on the project element it wires the shared unknown class, file,
 * package and subsystem into the repository's system, counts the translation units, starts the
 * progress monitor and hands each source root to a PackageVisitor. A single shared instance is
 * reused, and instance must be called first to set the monitor.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.util.ParseLogger;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Subsystem;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SystemVisitor implements ICElementVisitor {

	private static SystemVisitor instance;

	private com.allenex.memoria.core.System theSystem;

	private IProgressMonitor monitor;

	private int count;

	private SystemVisitor() {
		theSystem = DefaultModelRepository.getModelRepository().getSystem();
		count = 0;
	}

	public boolean visit(ICElement element) {

		try {
			// count and theSystem are reset on every visit because the shared instance may be
			// reused for another project.
			count = 0;
			theSystem = DefaultModelRepository.getModelRepository().getSystem();
			theSystem.setSystemId(0);
			if (element.getElementType() == ICElement.C_PROJECT) {

				// Add the unknown package
				File.getUnknownFile().addType(com.allenex.memoria.core.Class.getUnknownClass());
				File.getUnknownFile().setPackage(com.allenex.memoria.core.Package.getUnknownPackage());
				com.allenex.memoria.core.Package.getUnknownPackage().addFile(File.getUnknownFile());
				com.allenex.memoria.core.Package.getUnknownPackage().setSubsystem(Subsystem.getUnknownSubsystem());
				Subsystem.getUnknownSubsystem().setSystem(theSystem);
				Subsystem.getUnknownSubsystem().addPackage(com.allenex.memoria.core.Package.getUnknownPackage());
				theSystem.addSubsystem(Subsystem.getUnknownSubsystem());

				ICProject aProject = (ICProject) element;
				countTheFiles(aProject);

				// The value passed to PackageVisitor is 2 * count / totalWork; for 50 translation
				// units and 100 work units that is 1.0.
				int workUnits = 100;
				int totalWork = workUnits;
				if (monitor != null) {
					monitor.beginTask("Building analysis model", totalWork);
				}

				ISourceRoot[] sourceRoots = aProject.getSourceRoots();
				for (ISourceRoot sourceRoot : sourceRoots) {
					sourceRoot.accept(PackageVisitor.instance(theSystem, monitor, 2d * (double) count
							/ (double) totalWork));
				}

				if (IconRepository.getInstance().repository != null) {
					theSystem.setIconID(IconRepository.getInstance().repository.putIcon(aProject));
				}
			}
			if (monitor != null) {
				monitor.setTaskName("Computing additional information...");
			}
			System.gc();
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		// Returning false stops the caller's traversal below this element, since the source roots
		// were already handed to PackageVisitor.
		return false; // Otherwise trying to look at the lower levels, but there
		// is nothing there
	}

	/**
	 * Counts C_UNIT elements across the project; returning false at a unit keeps the walk from
	 * entering it, while every other element is descended into. Failures are logged, leaving count
	 * at the value reached so far.
	 */
	private void countTheFiles(ICProject aProject) {
		try {
			count = 0;
			aProject.accept(new ICElementVisitor() {

				public boolean visit(ICElement element) throws CoreException {
					if (element.getElementType() == ICElement.C_UNIT) {
						count++;
						return false;
					} else {
						return true;
					}
				}
			});
		} catch (Exception e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
	}

	public static ICElementVisitor instance(String name, IProgressMonitor monitor) {
		if (instance == null) {
			instance = new SystemVisitor();
		}
		instance.monitor = monitor;
		return instance;
	}

}
