/*
 * Builds the analysis model when visited with a C project. It links the shared unknown file,
 * package and subsystem into the repository's system, counts the project's translation units to
 * size a progress task, then hands each source root to a package visitor. One shared instance is
 * given out by instance, which replaces its progress monitor on every call. Returning false keeps
 * the element visitor from descending further on its own.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.core.Class;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Subsystem;
import com.allenex.memoria.core.System;
import com.allenex.memoria.importer.cdt.ParseLogger;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SystemVisitor implements ICElementVisitor {	

	private static SystemVisitor instance = null;

	private System theSystem = DefaultModelRepository.getModelRepository().getSystem(); 

	private IProgressMonitor monitor;

	private SystemVisitor() {}
	
	public boolean visit(ICElement element) {
		try {
			count = 0; 
			// The system is fetched again on each visit, so the one the repository holds now is
			// the one filled, not only the one seen at construction.
			theSystem = DefaultModelRepository.getModelRepository().getSystem(); 
			theSystem.setSystemId(0);
			
			if (element.getElementType() == ICElement.C_PROJECT) {
				File.getUnknownFile().addType(Class.getUnknownClass()); 
				
				File.getUnknownFile().setPackage(com.allenex.memoria.core.Package.getUnknownPackage()); 
				com.allenex.memoria.core.Package.getUnknownPackage().addFile(File.getUnknownFile());
				
				com.allenex.memoria.core.Package.getUnknownPackage().setSubsystem(Subsystem.getUnknownSubsystem()); 
				Subsystem.getUnknownSubsystem().setSystem(theSystem);
				Subsystem.getUnknownSubsystem().addPackage(com.allenex.memoria.core.Package.getUnknownPackage());
				
				theSystem.addSubsystem(Subsystem.getUnknownSubsystem()); 				
				
				ICProject theProject = (ICProject)element;
				countTheFiles(theProject);
				if(monitor != null){
					// The work is four units per translation unit plus a tenth more, truncated to
					// an int: 25 units give 100 + 2 = 102.
					monitor.beginTask("Building analysis model", 4*count + (int)(0.1*count));
				}
				
				for (ISourceRoot sourceRoot : theProject.getSourceRoots()) {
					sourceRoot.accept(PackageVisitor.instance(theSystem, monitor));
				}
			}	

			if(monitor != null){
				monitor.setTaskName("Computing additional information...");
			}
			java.lang.System.gc(); 
		} catch (CoreException e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
		return false;
	}
	
	private int count = 0; 
	
	private void countTheFiles(ICProject project) {
		try {
			count = 0; 
			project.accept(new ICElementVisitor() {
				public boolean visit(ICElement element) throws CoreException {
					if(element.getElementType()==ICElement.C_UNIT){
						// A unit is counted and not entered; every other element returns true, so
						// folders and source roots are walked down to their units.
						count++; 
						return false; 
					}
					return true;
				}
				
			});
		} catch (Exception e) {
			ParseLogger.getParseLogger().log(this.getClass().getName(), e);
		}
	}

	/**
	 * The project name is unused. A null monitor is allowed, and progress is then not reported.
	 */
	public static ICElementVisitor instance(String projectName, IProgressMonitor monitor) {
		if(instance == null) {
			instance = new SystemVisitor(); 
		}
		instance.monitor = monitor; 
		return instance;
	}

}
