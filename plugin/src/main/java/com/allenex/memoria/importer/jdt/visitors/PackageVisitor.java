/*
 * Parses every compilation unit of a package fragment into an AST with bindings and hands each AST
 * to FileVisitor. Progress is reported on an optional monitor, and the traversal stops on
 * cancellation. A single shared instance is used: instance must be called before visit to set the
 * monitor and step size and to reset the counter. Parsing goes through either the public AST
 * parser or an internal reconcile path, chosen by a SystemVisitor flag.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.memoria.importer.cdt.ParseLogger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.core.JavaModelManager;

public class PackageVisitor implements IVisitor {
    /**
     * Discards every reported problem but reports itself as active, so reconciling still runs with
     * problem detection.
     */
    private final class InFusionProblemRequestor implements IProblemRequestor {
        @Override
        public void acceptProblem(IProblem problem) {
        }

        @Override
        public void beginReporting() {
        }

        @Override
        public void endReporting() {
        }

        @Override
        public boolean isActive() {
            return true;
        }
    }

    private static PackageVisitor instance;

    private IProgressMonitor monitor;
    private InFusionProblemRequestor inFusionProblemRequestor;

    /**
     * Number of compilation units per monitor tick. It is a double, so fractional steps spread
     * ticks unevenly.
     */
    private double step;
    private double count;

    private PackageVisitor() {
    }

    /**
     * Elements other than package fragments are ignored.
     */
    @Override
    public void visit(IJavaElement element) {
        try {
            if (element.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
                IPackageFragment packageFragment = (IPackageFragment) element;
                try {
                    ICompilationUnit[] compilationUnits = packageFragment.getCompilationUnits();
                    if (compilationUnits.length > 0) {
                        for (ICompilationUnit compilationUnit : compilationUnits) {
                            if (monitor != null)
                                monitor.setTaskName(compilationUnit.getElementName() + "...");
                            // Parsing gets a null monitor, so progress comes only from
                            // updateMonitor, once per unit.
                            CompilationUnit cu = parseCU(compilationUnit, null);
                            FileVisitor.instance(cu).visit(compilationUnit);
                            updateMonitor();
                        }
                    }
                } catch (JavaModelException e) {
                    ParseLogger.getParseLogger().log(this.getClass().getName(), e);
                }
            }
        } catch (OperationCanceledException e) {
            // Cancellation is rethrown so it stops the whole import, while any other exception
            // only prints and ends this package's loop.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CompilationUnit parseCU(ICompilationUnit element, IProgressMonitor monitor) {
        CompilationUnit cu = null;
        try {
            if (SystemVisitor.useInternalASTConstructor) {
                cu = internalASTConstruct(element);
            } else {
                cu = normalASTConstruct(element, monitor);
            }
        } catch (JavaModelException e) {
            e.printStackTrace();
            // Only the internal reconcile path throws JavaModelException, and its failure yields a
            // null AST.
            return null;
        }
        return cu;
    }

    private CompilationUnit normalASTConstruct(ICompilationUnit element, IProgressMonitor monitor) {
        ASTParser parser = ASTParser.newParser(AST.JLS4);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(element);
        // Bindings are requested because the later visitors resolve methods, variables and fields
        // through them.
        parser.setResolveBindings(true);
        ASTNode ast = parser.createAST(monitor);
        if (ast instanceof CompilationUnit)
            return (CompilationUnit) ast;
        return null;
    }

    private CompilationUnit internalASTConstruct(ICompilationUnit element) throws JavaModelException {
        // This cast holds only for the platform's own implementation of compilation units.
        org.eclipse.jdt.internal.core.CompilationUnit icu = (org.eclipse.jdt.internal.core.CompilationUnit) element;
        if (inFusionProblemRequestor == null) {
            inFusionProblemRequestor = new InFusionProblemRequestor();
        }
        // Attaches the silent problem requestor to this unit's working-copy info before
        // reconciling.
        JavaModelManager.getJavaModelManager().getPerWorkingCopyInfo(icu, true, false, inFusionProblemRequestor);
        return icu.reconcile(AST.JLS4, true, null, new NullProgressMonitor());
    }

    private void updateMonitor() {
        if (monitor != null) {
            count++;
            // For example, with step 2.5 the count reaches 3 at the third unit, giving a tick and
            // leaving 0.5, and reaches 2.5 at the fifth unit, giving the next tick. Cancellation
            // is checked only at these tick points.
            if (count >= step) {
                if (monitor.isCanceled()) {
                    monitor.done();
                    throw new OperationCanceledException();
                }
                monitor.worked(1);
                count -= step;
            }
        }
    }

    /**
     * The system argument is not used. Each call overwrites the monitor and step and restarts the
     * count, so the settings of the latest caller apply.
     */
    static public PackageVisitor instance(com.allenex.memoria.core.System infusionSystem, IProgressMonitor monitor, double step) {
        if (instance == null)
            instance = new PackageVisitor();
        PackageVisitor.instance.monitor = monitor;
        PackageVisitor.instance.step = step;
        PackageVisitor.instance.count = 0;
        return PackageVisitor.instance;
    }

}
