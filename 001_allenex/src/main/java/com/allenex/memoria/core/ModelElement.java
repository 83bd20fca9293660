package com.allenex.memoria.core;

/**
 * Root of the model: every element carries its handle, icon, statute (1 defined in the analysed
 * sources, 2 library, 3 unknown) and entity type.
 */
public class ModelElement {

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

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
}
