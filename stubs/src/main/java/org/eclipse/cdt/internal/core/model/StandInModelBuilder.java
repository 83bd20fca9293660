/*
 * STAND-IN for the C model building of the CDT IDE plug-in (CProject's source roots come from the
 * path-entry store there, which the joern CDT jar cannot serve). Builds the element infos of a C project:
 * CProject -> one SourceRoot, the project itself (its linked folders and files among its members) ->
 * CContainer per subfolder -> TranslationUnit per C/C++ file, whose children CDT's own CModelBuilder2
 * builds from the AST (parsed against the stand-in index).
 */
package org.eclipse.cdt.internal.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

final class StandInModelBuilder {

	private StandInModelBuilder() {
	}

	/** The C/C++ files (by content type) under the source root, the project. */
	static List<IFile> translationUnits(IProject project) throws CoreException {
		List<IFile> files = new ArrayList<>();
		project.accept(resource -> {
			if (resource instanceof IFile && CoreModel.isTranslationUnit((IFile) resource)) {
				files.add((IFile) resource);
			}
			return true;
		});
		return files;
	}

	/**
	 * Builds into this thread's temporary cache (CModelBuilder2 adds children through the elements' infos,
	 * which CModelManager looks up there first, as CDT's own Openable.openWhenClosed arranges it) and
	 * returns a copy of what was built.
	 */
	static Map<ICElement, CElementInfo> build(ICProject cproject, IProgressMonitor monitor) throws CoreException {
		CModelManager manager = CModelManager.getDefault();
		boolean hadTemporaryCache = manager.hasTemporaryCache();
		Map<ICElement, CElementInfo> infos = manager.getTemporaryCache();
		try {
			CProject project = (CProject) cproject;
			CElementInfo projectInfo = project.createElementInfo();
			infos.put(project, projectInfo);
			// one source root, the project itself: CDT's default source entry
			IProject folder = cproject.getProject();
			SourceRoot root = new SourceRoot(project, folder, new CSourceEntry(folder.getFullPath(), null, 0));
			projectInfo.addChild(root);
			fill(root, folder, infos, monitor);
			return new HashMap<>(infos);
		} finally {
			if (!hadTemporaryCache) {
				manager.resetTemporaryCache();
			}
		}
	}

	private static void fill(CContainer container, IContainer folder, Map<ICElement, CElementInfo> infos,
			IProgressMonitor monitor) throws CoreException {
		CElementInfo info = container.createElementInfo();
		infos.put(container, info);
		for (IResource member : folder.members()) {
			if (member instanceof IFolder) {
				CContainer child = new CContainer(container, member);
				info.addChild(child);
				fill(child, (IFolder) member, infos, monitor);
			} else if (member instanceof IFile) {
				String contentType = CoreModel.getRegistedContentTypeId(member.getProject(), member.getName());
				if (contentType != null && CoreModel.isTranslationUnit((IFile) member)) {
					TranslationUnit unit = new TranslationUnit(container, (IFile) member, contentType);
					info.addChild(unit);
					CElementInfo unitInfo = unit.createElementInfo();
					infos.put(unit, unitInfo);
					try {
						new CModelBuilder2(unit, infos, monitor).parse(false);
					} catch (Exception e) {
						CCorePlugin.log("stand-in: no C model for " + member.getFullPath(), e);
					}
				}
			}
		}
	}
}
