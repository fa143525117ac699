package com.garletia.mule.datamapper.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.garletia.mule.datamapper.ui.graph.ScriptType;
import org.mule.tooling.ui.preferences.MuleStudioPreferencePage;

/**
 * The data-mapper editor plug-in: its preferences, its log and the version written into new
 * mappings.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.garletia.mule.datamapper.ui";

	/** Levels of recursion followed when metadata is read from classes or schemas. */
	public static final int DEFAULT_RECURSIVE_LEVEL = 3;

	private static Activator plugin;

	public Activator() {
		// The instance is stored on construction as well as on start, so getDefault returns it
		// even before the framework starts the bundle.
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so any logging during or after shutdown falls back
		// to standard error.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault(DataMapperPrefencePage.DATAMAPPER_RECURSIVE_LEVEL, DEFAULT_RECURSIVE_LEVEL);
		store.setDefault(DataMapperPrefencePage.DEFAULT_SCRIPT_TYPE, ScriptType.MEL.name());
		store.setDefault(DataMapperPrefencePage.UPDATE_PREVIEW_ON_SAVE, true);
		store.setDefault(DataMapperPrefencePage.DELETE_ASSOCIATED_GRF, MuleStudioPreferencePage.ActionDialogState.PROMPT.name());
	}

	/**
	 * The plug-in's version, written into the mappings it saves.
	 */
	public String getVersion() {
		return getBundle().getVersion().toString();
	}

	public static void logError(String message, Throwable e) {
		log(IStatus.ERROR, message, e);
	}

	public static void logWarning(String message, Throwable e) {
		log(IStatus.WARNING, message, e);
	}

	/**
	 * Without a plug-in instance or bundle, messages go to standard error instead of the plug-in
	 * log, and a stack trace is printed only when a throwable is given.
	 */
	private static void log(int severity, String message, Throwable e) {
		if (plugin != null && plugin.getBundle() != null) {
			plugin.getLog().log(new Status(severity, PLUGIN_ID, message, e));
		} else {
			System.err.println(message);
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
}
