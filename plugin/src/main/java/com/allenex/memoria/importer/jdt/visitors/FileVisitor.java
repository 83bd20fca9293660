/*
 * Turns one Java compilation unit into a file entry in the model repository, then drives the
 * per-type visitors over it. A single shared instance is used: instance must be called with the
 * parsed tree before visit, since visit reads the comment list and traverses that stored tree.
 * visit finds or creates the file and its package, records line and character counts, maps
 * comments to declarations, hands each top-level type to the annotation or class visitor, and
 * finally runs the parameterized type pass.
 */
package com.allenex.memoria.importer.jdt.visitors;

import com.allenex.infusion.gui.icons.IconRepository;
import com.allenex.infusion.util.DefaultModelRepository;
import com.allenex.memoria.importer.cdt.ParseLogger;
import com.allenex.memoria.core.File;
import com.allenex.memoria.core.Namespace;
import com.allenex.metameta.abstractions.managers.EntityTypeManager;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * A visitor for a single Compilation Unit which serves as a responder as well
 * as a controller for other visitors.
 * 
 */
public class FileVisitor implements IVisitor {

	private static FileVisitor instance = null;

	private CompilationUnit cu;

	private FileVisitor() {

	}

	@Override
	public void visit(IJavaElement node) {

		try {
			if (node.getElementType() == IJavaElement.COMPILATION_UNIT) {
				ICompilationUnit icu = (ICompilationUnit) node;
				File f = handleEachFile(icu);
				if (f != null) { // only if the file was not ignored
					try {

						String fileContent = icu.getSource();
						// Any line-break style is split on and trailing empty pieces are dropped,
						// so "a\nb\n" counts 2 lines and an empty source counts 1.
						f.setNumberOfLines(fileContent.split("\r\n|\r|\n").length);
						f.setNumberOfChars(fileContent.length());
						
						IType[] types = icu.getTypes();

						// when visiting each comment we will know immediately
						// to which method or class it belongs
						final FileCommentVisitor fileCommentVisitor = new FileCommentVisitor(
								cu.getCommentList());
						// The comment mapping has to exist before the type visitors run, because
						// each of them receives it.
						cu.accept(fileCommentVisitor);

						for (IType type : types) {
							if (type.isAnnotation())
								AnnotationVisitor.instance(f, cu,
										fileCommentVisitor.getMapping()).visit(
										type);
							else
								ClassVisitor.instance(f, f, cu,
										fileCommentVisitor.getMapping()).visit(
										type);
						}

						// parameterized types are processed after all types
						// of the file have been visited
						cu.accept(new ParameterizedTypeVisitor());
						
					} catch (JavaModelException e) {
						ParseLogger.getParseLogger().log(
								FileVisitor.class.getName(), e);
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses a file already registered under the unit's handle identifier; otherwise it builds
	 * one, derives its directory from the raw path and registers the file's package. The icon is
	 * set on every call, for both new and known files.
	 */
	private File handleEachFile(ICompilationUnit iUnit) {

		File f = DefaultModelRepository.getModelRepository().findFile(
				iUnit.getHandleIdentifier());
		if (f == null) {
			try {
				String path = null;
				String packagePath = null;
				// The directory is cut at the last separator, e.g. "/ws/p/src/A.java" gives
				// "/ws/p/src"; a path without a forward slash is split at its last backslash.
				if (iUnit.getResource().getRawLocation().toOSString().contains(
						"/")) {
					path = iUnit.getResource().getRawLocation().toOSString();
					packagePath = path.substring(0, path.lastIndexOf('/'));
				} else {
					path = iUnit.getResource().getRawLocation().toOSString();
					packagePath = path.substring(0, path.lastIndexOf('\\'));
				}

				File newFile = new File(iUnit.getCorrespondingResource()
						.getRawLocation().toOSString(), iUnit.getElementName());

				newFile.setStatute(1);
				newFile.setEntityType(EntityTypeManager
						.getEntityTypeForName("file"));
				f = DefaultModelRepository.getModelRepository().addFile(
						iUnit.getHandleIdentifier(), newFile, path,
						packagePath);
				
				handleEachFolder((IPackageFragment) iUnit.getParent(), f.getPackage());
			} catch (JavaModelException e) {
				e.printStackTrace();
			}

		}
		f.setIconID(IconRepository.getInstance().repository.putIcon(iUnit));
		return f;
	}

	/**
	 * Names the package from the source root path relative to the project plus the package name,
	 * e.g. root "/p/src" in project "/p" with package "a.b" gives "src/a.b"; the default package,
	 * whose name is empty, keeps just "src".
	 */
	private com.allenex.memoria.core.Package handleEachFolder(IPackageFragment pack,
			com.allenex.memoria.core.Package javaPack) {
		IJavaElement parent = pack.getAncestor(IJavaElement.JAVA_PROJECT);
		String pathFromRoot = pack.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT).getPath().toOSString();
		if(pathFromRoot.startsWith(parent.getPath().toOSString())) {
			pathFromRoot = pathFromRoot.substring(parent.getPath().toOSString().length());
		}
		if(pathFromRoot.startsWith("/") || pathFromRoot.startsWith("\\")) {
			pathFromRoot = pathFromRoot.substring(1);
		}
		String filteredPath = "";
		if(pathFromRoot.length() > 0) {
			filteredPath = pathFromRoot.replace("\\", "/");
		}
		if(pack.getElementName().length() > 0) {
			javaPack.setName(filteredPath + "/" + pack.getElementName());
		} else {
			javaPack.setName(filteredPath);
		}
		
		// The namespace key joins the unfiltered relative root path and the package name with a
		// dot, e.g. "src.a.b".
		Namespace namespace = DefaultModelRepository.getModelRepository()
			.addNamespace(pathFromRoot + "." + pack.getElementName(),
					new Namespace(javaPack.getElementID(), pack.getElementName()));
		namespace.setStatute(1);

		javaPack.setIconID(IconRepository.getInstance().repository.putIcon(pack));
		return javaPack;
	}

	/**
	 * The single instance is created lazily and its tree is replaced on every call, so any holder
	 * of the instance sees the latest tree.
	 */
	public static FileVisitor instance(CompilationUnit cu) {
		if (FileVisitor.instance == null) {
			FileVisitor.instance = new FileVisitor();
		}
		initialize(cu);
		return FileVisitor.instance;
	}

	private static void initialize(CompilationUnit cu) {
		FileVisitor.instance.cu = cu;

	}

}
