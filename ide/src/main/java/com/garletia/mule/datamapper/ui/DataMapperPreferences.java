/*
 * Read-only typed access, through one shared instance, to the settings edited on the DataMapper
 * preference page. Each getter fetches the Activator's preference store anew and reads the
 * matching key.
 */
package com.garletia.mule.datamapper.ui;

import com.garletia.mule.datamapper.ui.graph.ScriptType;

import org.eclipse.jface.preference.IPreferenceStore;

public class DataMapperPreferences {
	
	private static DataMapperPreferences defaultInstance = new DataMapperPreferences();
	
	public static DataMapperPreferences getDefault (){
		return defaultInstance;
	}

	public int getMaxLevelOfRecursion() {
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		// An unset key reads as the store default, which is 0 unless a default is registered.
		return preferenceStore.getInt(DataMapperPrefencePage.DATAMAPPER_RECURSIVE_LEVEL);
	}
	
	public ScriptType getDefaultScriptType(){
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		// valueOf throws IllegalArgumentException if the stored string does not exactly name a
		// ScriptType constant.
		return ScriptType.valueOf(preferenceStore.getString(DataMapperPrefencePage.DEFAULT_SCRIPT_TYPE));
	}
	
	public boolean getUpdatePreviewOnSave(){
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		return preferenceStore.getBoolean(DataMapperPrefencePage.UPDATE_PREVIEW_ON_SAVE);
	}
	
}
