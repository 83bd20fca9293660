package com.allenex.memoria.core;

import com.allenex.metameta.metamodel.Languages;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysed system: its subsystems hold its packages, their files and what these declare.
 */
public class System extends NamedModelElement {

	public Languages theLanguage;

	private final List<Subsystem> subsystems = new ArrayList<Subsystem>();

	private int systemId;

	public System(String name) {
		super(name);
	}

	public void addSubsystem(Subsystem subsystem) {
		if (!subsystems.contains(subsystem)) {
			subsystems.add(subsystem);
		}
	}

	public List<Subsystem> getSubsystems() {
		return subsystems;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}
}
