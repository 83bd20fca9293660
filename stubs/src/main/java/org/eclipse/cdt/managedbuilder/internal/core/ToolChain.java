/*
 * STAND-IN for CDT managed build's ToolChain: only the type of Configuration's constructor argument (the
 * importer passes null).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

public class ToolChain {
}
