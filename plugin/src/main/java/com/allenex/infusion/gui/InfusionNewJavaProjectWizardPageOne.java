package com.allenex.infusion.gui;

import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;

/**
 * JDT's first project page, asking for the Java project that is made over the source folder.
 */
public class InfusionNewJavaProjectWizardPageOne extends NewJavaProjectWizardPageOne {

	public InfusionNewJavaProjectWizardPageOne() {
		setDescription("The Java project made over the source folder to analyse");
	}
}
