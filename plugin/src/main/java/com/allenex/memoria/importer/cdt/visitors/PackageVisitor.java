/*
 * Walks the C containers of a project and turns each folder that holds translation units into a
 * memoria Package. It then runs FileVisitor over every translation unit in that folder, with
 * progress and cancellation reported through the monitor. instance(system, monitor) must be called
 * first, because handleEachFolder reads the system name.
 */
package com.allenex.memoria.importer.cdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.infusion.wizard.subsystems.FolderElement;
import com.allenex.memoria.core.Package;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.util.cdt.TypeExtractor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;

/*
 * two roles - control building of ICElement model and build up memoria AST model should be a static
 * method to return static instance
 * 
 * visitor to run through the C containers of a project
 */
public class PackageVisitor implements ICElementVisitor {
    /**
     * Shared single instance; system and monitor are replaced by each instance() call.
     */
    private static PackageVisitor instance;

    /** Current system being analysed. */
    private com.allenex.memoria.core.System theSystem;

    private PackageVisitor() {
        // default constructor
    }

    private IProgressMonitor monitor;

    /**
     * Returns true for containers so CDT goes on into their children, including subfolders.
     * Returns false for other elements and after a logged CoreException.
     */
    public boolean visit(ICElement pCElement) {
        try {
            // only C containers are handled
            if (pCElement.getElementType() != ICElement.C_CCONTAINER) {
                return false;
            }
            ICContainer container = (ICContainer) pCElement;
            // only interested in folders containing translation units ...
            List<ICElement> translationUnits = container.getChildrenOfType(ICElement.C_UNIT);
            // Folders with no translation units produce no Package, but their subfolders are still
            // visited.
            if (translationUnits.size() > 0) {
                Package handledPackage = handleEachFolder(container);
                // now parse the folder
                List<ICElement> children = container.getChildrenOfType(ICElement.C_UNIT);
                for (ICElement child : children) {
                	String fileName = child.getPath().toOSString();
                	if (monitor != null)	monitor.setTaskName("Processing file " +fileName);
                    child.accept(FileVisitor.instance(handledPackage));

                    // May throw OperationCanceledException. visit catches only CoreException, so
                    // cancellation ends the whole traversal.
                    updateMonitor();

                }
                return true;
            }

            return true;
        } catch (CoreException ce) {
            ParseLogger.getParseLogger().log(this.getClass().getName(), ce);

        }
        return false;
    }

	/**
	 * Adds 2 units of work per processed file. When the user has cancelled, it marks the monitor
	 * done before throwing.
	 */
	private void updateMonitor() {
		if (monitor != null) {
			     if (monitor.isCanceled()) { 
			    	monitor.done();   
			    	 /// TODO need better way to handle this ... operation cancelled ...
			    	throw new OperationCanceledException();
			     }   
			     monitor.worked(2);    
			}
	}

    /**
     * turn the folder into a memoria Package
     * 
     * @param pCElement the folder to convert
     */
    public Package handleEachFolder(ICContainer pCElement) {

        String packageIdentifier = TypeExtractor.getHandleIdentifier(pCElement);
        Package newPackage = DefaultModelRepository.getModelRepository().findPackage(
                packageIdentifier);

        if (newPackage != null) {
            return newPackage;
        }

        // Strips the leading "/"+system name from the portable path. For example, "/proj/src" in
        // system "proj" becomes "/src", and the project folder "/proj" becomes the empty string.
        String packageName = pCElement.getPath().toPortableString();
        String systemPrefix = "/" + theSystem.getName();
        if (packageName.startsWith(systemPrefix)) {
            packageName = packageName.substring(systemPrefix.length());
        }
        newPackage = new Package(packageName);
        URI packageURI = pCElement.getLocationURI();
        // The empty name marks the project root. Its URI is built from FolderElement.rootPath with
        // one leading slash removed after "file:/", so "/work/code" becomes "file:/work/code".
        if (packageName.length() == 0) {
            try {
                packageURI = new URI("file:/" + (new Path(FolderElement.rootPath)).toPortableString().replaceFirst("^/", ""));
            } catch (URISyntaxException e) {
                // On a malformed root path, the stack trace is printed and the container's own
                // location URI is kept.
                e.printStackTrace();
            }
        }
        DefaultModelRepository.getModelRepository().addPackage(packageURI, packageIdentifier,
                newPackage);
        // Statute 1 and an icon id from the icon repository are set on the package.
        newPackage.setStatute(1);
        int iconId = IconRepository.getInstance().repository.putIcon(pCElement);
        newPackage.setIconID(iconId);

        return newPackage;
    }

    // this is just a single instance
    public static PackageVisitor instance(com.allenex.memoria.core.System theSystem, IProgressMonitor monitor) {
        // Creates the singleton on first use and always replaces its monitor and system, so a null
        // monitor simply turns off progress reporting.
        if (instance == null) {
            instance = new PackageVisitor();
        }
        instance.monitor = monitor;
        instance.theSystem = theSystem;

        return instance;
    }
}
