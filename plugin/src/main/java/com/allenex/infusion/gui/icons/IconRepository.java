package com.allenex.infusion.gui.icons;

/**
 * Holds the icon repository that the importers use, as the icons extension gives it; without one,
 * the repository without images.
 */
public class IconRepository {

	private static IconRepository instance;

	public IIconRepository repository = new NoIconRepository();

	public static IconRepository getInstance() {
		if (instance == null) {
			instance = new IconRepository();
		}
		return instance;
	}
}
