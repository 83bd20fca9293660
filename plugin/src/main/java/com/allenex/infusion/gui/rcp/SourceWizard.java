package com.allenex.infusion.gui.rcp;

import com.allenex.infusion.gui.loadlistener.ILoadProjectListener;
import com.allenex.infusion.plugins.util.ILinkVisitorProvider;
import com.allenex.metameta.utils.links.HtmlLinkVisitor;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard that collects what is needed to build the model of a source folder; the host calls
 * buildModel after Finish.
 */
public abstract class SourceWizard extends Wizard {

	protected String projectName;

	protected SubsystemConfiguration subsystemConfiguration;

	/**
	 * The include folders, each followed by File.pathSeparator.
	 */
	protected String includes;

	protected List<String> macros;

	private String sourcePath = "";

	/**
	 * Where the model is saved; null saves nothing.
	 */
	private String cachePath;

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public ILinkVisitorProvider getLinkVisitorProvider() {
		return HtmlLinkVisitor::new;
	}

	public abstract void addListener(ILoadProjectListener listener);

	/**
	 * Names the project after the source folder, unless a name was set before.
	 */
	public void buildModel() {
		if (projectName == null) {
			projectName = new File(getSourcePath()).getName();
		}
	}
}
