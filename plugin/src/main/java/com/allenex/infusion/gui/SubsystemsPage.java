package com.allenex.infusion.gui;

import com.allenex.infusion.gui.rcp.SourceWizard;
import com.allenex.infusion.wizard.subsystems.FolderElement;
import com.allenex.infusion.wizard.subsystems.Subsystem;
import com.allenex.util.configurator.SubsystemConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the folders of the source folder and the subsystems made of them.
 */
public abstract class SubsystemsPage extends WizardPage {

	protected final SourceWizard wizard;

	/**
	 * The folders of the source folder, by relative path.
	 */
	protected final Map<String, FolderElement> folderElementMap = new TreeMap<String, FolderElement>();

	private final List<Subsystem> subsystems = new ArrayList<Subsystem>();

	private final Map<String, Subsystem> subsystemMap = new LinkedHashMap<String, Subsystem>();

	/**
	 * One list for the page's life, so the listeners that hold it see every change.
	 */
	private final List<String> includes = new ArrayList<String>();

	private ListViewer folders;

	private ListViewer subsystemList;

	public SubsystemsPage(SourceWizard wizard) {
		super("Subsystems");
		setTitle("Subsystems");
		setDescription("Group the folders of the source folder into subsystems");
		this.wizard = wizard;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, true));
		folders = new ListViewer(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		subsystemList = new ListViewer(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		for (ListViewer viewer : new ListViewer[] { folders, subsystemList }) {
			viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer.setContentProvider(ArrayContentProvider.getInstance());
		}
		Text name = new Text(container, SWT.BORDER);
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button remove = new Button(container, SWT.NONE);
		remove.setText("Remove subsystem");
		Button add = new Button(container, SWT.NONE);
		add.setText("Add subsystem of the selected folders");
		add.addListener(SWT.Selection, event -> {
			List<FolderElement> elements = new ArrayList<FolderElement>();
			for (Object element : folders.getStructuredSelection().toList()) {
				elements.add((FolderElement) element);
			}
			addSubsystem(name.getText().trim(), elements);
		});
		remove.addListener(SWT.Selection, event -> {
			subsystems.removeAll(subsystemList.getStructuredSelection().toList());
			refreshViewers();
		});
		Link export = new Link(container, SWT.NONE);
		export.setText("<a>Export configuration...</a>");
		addSaveConfigurationListener(export, parent.getShell(), this, includes);
		Link solution = new Link(container, SWT.NONE);
		solution.setText("<a>Save solution...</a>");
		addSaveSolutionListener(solution, parent.getShell(), this, includes);
		setControl(container);
		refreshViewers();
	}

	/**
	 * Adds a subsystem unless the name is empty or taken, or no folder is given.
	 */
	void addSubsystem(String name, List<FolderElement> elements) {
		prepareSubsystemMap();
		if (name.length() > 0 && !subsystemMap.containsKey(name) && !elements.isEmpty()) {
			subsystems.add(new Subsystem(name, elements));
			refreshViewers();
		}
	}

	protected void addSaveConfigurationListener(Link link, Shell shell, SubsystemsPage subsystemsPage, List<String> includes) {
		link.setEnabled(false);
	}

	protected abstract void addSaveSolutionListener(Link link, Shell shell, SubsystemsPage subsystemsPage, List<String> includes);

	protected abstract void buildFolderElementMap(List<File> files, boolean saveRoot);

	/**
	 * Lists the folders of the source folder, and takes the subsystems from the configuration
	 * file when there is one; its folders that the source folder lacks are left out.
	 */
	public void handleDir(String sourcePath, String configurationFile) {
		FolderElement.rootPath = null;
		folderElementMap.clear();
		buildFolderElementMap(Arrays.asList(new File(sourcePath)), true);
		subsystems.clear();
		if (configurationFile != null) {
			try {
				List<FolderElement> elements = null;
				// The "@name" lines start the subsystems; the lines before the first are the
				// includes and macros.
				for (String line : Files.readAllLines(Paths.get(configurationFile))) {
					if (line.startsWith("@")) {
						elements = new ArrayList<FolderElement>();
						subsystems.add(new Subsystem(line.substring(1), elements));
					} else if (elements != null && line.length() > 0) {
						// "." stands for the source folder itself.
						FolderElement element = folderElementMap.get(line.equals(".") ? "" : line);
						if (element != null) {
							elements.add(element);
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		refreshViewers();
	}

	/**
	 * The include folders have changed.
	 */
	public void modified(List<String> paths) {
		includes.clear();
		includes.addAll(paths);
	}

	/**
	 * Takes the subsystems as they stand on the page into the map, by name.
	 */
	public void prepareSubsystemMap() {
		subsystemMap.clear();
		for (Subsystem subsystem : subsystems) {
			subsystemMap.put(subsystem.getName(), subsystem);
		}
	}

	public Map<String, Subsystem> getSubsystemMap() {
		return subsystemMap;
	}

	public void refreshViewers() {
		if (folders != null) {
			folders.setInput(folderElementMap.values());
			subsystemList.setInput(subsystems);
		}
	}

	/**
	 * Each subsystem with the relative paths of its folders.
	 */
	public SubsystemConfiguration getSubsystemConfiguration() {
		prepareSubsystemMap();
		SubsystemConfiguration configuration = new SubsystemConfiguration();
		for (Subsystem subsystem : subsystemMap.values()) {
			List<String> paths = new ArrayList<String>();
			for (FolderElement element : subsystem.getElements()) {
				paths.add(element.getRelativePath());
			}
			configuration.addSubsystem(subsystem.getName(), paths);
		}
		return configuration;
	}
}
