package com.allenex.infusion.gui.icons;

/**
 * Gives the icon id that the model keeps for an element of the parsed sources.
 */
public interface IIconRepository {

	int putIcon(Object element);

	void clear();
}
