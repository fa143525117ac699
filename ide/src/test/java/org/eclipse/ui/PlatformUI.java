// Stands in, for the editor's example and tests only (test scope, ahead of the workbench jar on their class path),
// for org.eclipse.ui.PlatformUI of Eclipse's workbench: that workbench runs only inside a whole Eclipse application
// (its e4 model, CSS engine, help and p2 bundles), which the example does not start. getWorkbench() answers the
// example host's ExampleWorkbench: the display, the shared images the editor asks for, the window with the open
// editor, and the workbench's preferences.
package org.eclipse.ui;

import com.garletia.mule.datamapper.ui.example.ExampleWorkbench;

public final class PlatformUI {

	/**
	 * This is the workbench's plug-in id, which names the node of its preference store.
	 */
	public static final String PLUGIN_ID = "org.eclipse.ui";

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		// Every call answers the same ExampleWorkbench, made on the first call.
		return ExampleWorkbench.get();
	}

	/** The workbench's preferences: the instance scope's node of the workbench's plug-in id. */
	public static org.eclipse.jface.preference.IPreferenceStore getPreferenceStore() {
		return ExampleWorkbench.preferences();
	}

	public static boolean isWorkbenchRunning() {
		// This is true only once the example host has given an editor its site.
		return ExampleWorkbench.isRunning();
	}
}
