package com.allenex.infusion.gui.icons;

import java.util.HashMap;
import java.util.Map;

/**
 * An icon repository without images: one id for each kind of element.
 */
public class NoIconRepository implements IIconRepository {

	private final Map<java.lang.Class<?>, Integer> ids = new HashMap<java.lang.Class<?>, Integer>();

	public int putIcon(Object element) {
		Integer id = ids.get(element.getClass());
		if (id == null) {
			id = ids.size() + 1;
			ids.put(element.getClass(), id);
		}
		return id;
	}

	public void clear() {
		ids.clear();
	}
}
