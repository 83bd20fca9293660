/*
 * Builds the model's system from a Java project. visit resets the shared system and unit counter
 * and reads two application arguments into static flags. It then wires the unknown file, package
 * and subsystem into the system, collects package fragments from the non-archive roots, counts
 * their compilation units, and passes each fragment in name order to one PackageVisitor. Last it
 * registers the project's icon. Obtain the single instance through instance() with the monitor
 * before calling visit, because visit reads that monitor; other element types build no model.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Package;
import com.allenex.memoria.core.Subsystem;
import com.allenex.memoria.core.System;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Visitor for IJavaProject
 */
public class SystemVisitor implements IVisitor {

	/**
	 * Lazily created by instance() and reused afterwards, so monitor and theSystem persist between
	 * runs.
	 */
	private static SystemVisitor instance;

	private System theSystem = DefaultModelRepository.getModelRepository().getSystem();

	private IProgressMonitor monitor;

	/**
	 * Static flags set from the command line in visit and read by other classes of this package.
	 */
	static boolean useJavaCodeAssist = false;

	static boolean useInternalASTConstructor = false;

	public static final String javaCodeAssistParameter = "-useJavaCodeAssist";

	public static final String javaInternalASTConstructor = "-useInternalASTConstructor";

	private static int count = 0;

	private SystemVisitor() {
		// singleton, see instance()
	}

	public void visit(IJavaElement element) {
		// Reset because count is static and visit adds to it for each fragment.
		count = 0;
		theSystem = DefaultModelRepository.getModelRepository().getSystem();
		
		theSystem.setSystemId(0);
		switch (element.getElementType()) {
		// Java project
		case IJavaElement.JAVA_PROJECT: {
			String[] args = Platform.getApplicationArgs();
			useJavaCodeAssist = false;
			// The bound stops one short of the end, so each flag needs a following value;
			// "-useJavaCodeAssist true" sets the flag, while a trailing flag with no value is
			// ignored.
			for (int i = 0; i < args.length - 1; i++) {
				if (args[i].equals(javaCodeAssistParameter) && args[i + 1].equalsIgnoreCase("true")) {
					useJavaCodeAssist = true;
				}
				if (args[i].equals(javaInternalASTConstructor) && args[i + 1].equalsIgnoreCase("true")) {
					useInternalASTConstructor = true;
				}
			}

			// add to default package
			File.getUnknownFile().addType(Class.getUnknownClass());
			// Links the unknown file to the unknown package, that package to the unknown
			// subsystem, and that subsystem to the system, so types placed in the unknown file
			// have a path up to the system.
			File.getUnknownFile().setPackage(Package.getUnknownPackage());
			Package.getUnknownPackage().addFile(File.getUnknownFile());
			Subsystem.getUnknownSubsystem().setSystem(theSystem);
			Subsystem.getUnknownSubsystem().addPackage(Package.getUnknownPackage());
			theSystem.addSubsystem(Subsystem.getUnknownSubsystem());

			IJavaProject p = (IJavaProject) element;
			List<IPackageFragment> fragments = getPackageFragments(p);
			for (IPackageFragment fragment : fragments) {
				try {
					// A fragment whose units cannot be read is skipped in the count but is still
					// visited below.
					count += fragment.getCompilationUnits().length;
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}
			int scale = 100;
			if (monitor != null) {
				monitor.beginTask("Building model", scale);
			}
			// The last argument scales the unit count to the 100-unit task: for 150 units it is
			// 2.0*150/100 = 3.0.
			PackageVisitor packageVisitor = PackageVisitor.instance(theSystem, monitor, (2.0*count)/scale);
			
			for (IPackageFragment fragment : fragments) {
				packageVisitor.visit(fragment);
			}

			IconRepository rep = IconRepository.getInstance();
			int id = rep.repository.putIcon(p);
			theSystem.setIconID(id);
		}
		}
		java.lang.System.gc();
	}

	/**
	 * Non-archive package fragment roots of a java project, sorted by name.
	 */
	private List<IPackageFragmentRoot> getPackageFragmentRoots(IJavaProject p) {
		List result = new ArrayList();
		try {
			IPackageFragmentRoot[] roots = p.getPackageFragmentRoots();
			for (int i = 0; i < roots.length; i++) {
				IPackageFragmentRoot root = roots[i];
				// Archive roots such as jars are left out, so their types reach the model only
				// through the unknown file.
				if (!root.isArchive()) {
					result.add(root);
				}
			}
		} catch (JavaModelException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		// Sorting by name makes the visiting order the same on every run.
		Collections.sort(result, new Comparator<IPackageFragmentRoot>() {
			public int compare(IPackageFragmentRoot o1, IPackageFragmentRoot o2) {
				return o1.getElementName().compareTo(o2.getElementName());
			}
		});
		return result;

	}

	private List<IPackageFragment> getPackageFragments(IJavaProject p) {
		List<IPackageFragmentRoot> roots = getPackageFragmentRoots(p);
		ArrayList<IPackageFragment> result = new ArrayList();
		try {
			for (IPackageFragmentRoot root : roots) {
				IJavaElement[] children = root.getChildren();
				for (IJavaElement element : children) {
					if (element instanceof IPackageFragment) {
						result.add((IPackageFragment) element);
					}
				}
			}
		} catch (JavaModelException e) {
			ParseLogger.getParseLogger().log(getClass().getName(), e);
		}
		Collections.sort(result, new Comparator<IPackageFragment>() {
			public int compare(IPackageFragment o1, IPackageFragment o2) {
				return o1.getElementName().compareTo(o2.getElementName());
			}
		});
		return result;
	}

	/**
	 * The monitor is replaced on every call, even when the instance already exists.
	 */
	public static SystemVisitor instance(String sourcePath, IProgressMonitor monitor) {
		if (instance == null) {
			instance = new SystemVisitor();
		}
		instance.monitor = monitor;
		return instance;
	}

}
