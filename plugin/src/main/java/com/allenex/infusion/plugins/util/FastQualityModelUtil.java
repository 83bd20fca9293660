package com.allenex.infusion.plugins.util;

public class FastQualityModelUtil {

	/**
	 * Forgets the severities of the previous model.
	 */
	public static void clearQualityModels() {
		SeverityMap.getInstance().getSeverities().clear();
	}
}
