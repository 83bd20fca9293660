package com.allenex.infusion.metamodel;

import com.allenex.memoria.core.System;
import com.allenex.metameta.metamodel.MetaModel;
import com.allenex.metameta.utils.IProgressIncrement;

/**
 * Builds the model of the sources at path through loadModel, which sets currentSystem.
 */
public abstract class MemoriaModelBuilder {

	protected String path;

	protected String cachePath;

	protected IProgressIncrement progressObserver;

	protected System currentSystem;

	public MemoriaModelBuilder(String path, String cachePath, IProgressIncrement progressObserver) {
		this.path = path;
		this.cachePath = cachePath;
		this.progressObserver = progressObserver;
	}

	public void buildModel() throws Exception {
		loadModel();
	}

	public abstract void loadModel() throws Exception;

	public System getCurrentSystem() {
		return currentSystem;
	}

	/**
	 * Makes the built system the one the metamodel's groups, filters and pages work on.
	 */
	public void registerDictionaries() {
		MetaModel.instance().setSystem(currentSystem);
	}
}
