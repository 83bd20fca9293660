package com.allenex.memoria.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Root of the model: every element carries its handle, icon, statute (1 defined in the analysed
 * sources, 2 library, 3 unknown) and entity type.
 */
public class ModelElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> results = new HashMap<String, Object>();

	private String handleID;

	private int iconID;

	private int statute;

	private String entityType;

	public String getHandleID() {
		return handleID;
	}

	public void setHandleID(String handleID) {
		this.handleID = handleID;
	}

	public void setIconID(int iconID) {
		this.iconID = iconID;
	}

	public int getStatute() {
		return statute;
	}

	public void setStatute(int statute) {
		this.statute = statute;
	}

	/**
	 * What an analysis found for this element, by the analysis' name.
	 */
	public Object getResult(String analysis) {
		return results.get(analysis);
	}

	public void setResult(String analysis, Object result) {
		results.put(analysis, result);
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
}
