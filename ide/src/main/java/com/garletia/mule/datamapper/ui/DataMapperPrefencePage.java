/*
 * Workbench preference page with four field editors: deletion of the associated mapping, recursion
 * depth, default script type and preview on save. The key constants are shared with
 * DataMapperPreferences, which reads the same keys back. init sets the Activator's preference
 * store, which the editors load from and save to.
 */
package com.garletia.mule.datamapper.ui;

import com.garletia.mule.datamapper.ui.graph.ScriptType;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.mule.tooling.ui.preferences.MuleStudioPreferencePage;

public class DataMapperPrefencePage extends FieldEditorPreferencePage 
	implements IWorkbenchPreferencePage { 
	/**
	 * These are keys into the plugin preference store. Renaming one leaves values saved under the
	 * old key unread and changes what DataMapperPreferences returns.
	 */
	public static final String DATAMAPPER_RECURSIVE_LEVEL = "datamapper.recursivelevel"; 
	public static final String DEFAULT_SCRIPT_TYPE = "datamapper.default_script_type"; 
	public static final String UPDATE_PREVIEW_ON_SAVE = "datamapper.updatepreviewonsave"; 
	public static final String DELETE_ASSOCIATED_GRF = "datamapper.delete_associated_mapping"; 
	
	
	public DataMapperPrefencePage() {
		super(FLAT);
	 }
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("DataMapper preferences");
	}


	@Override
	protected void createFieldEditors() {
		 // The stored value is the ActionDialogState constant name (PROMPT, ALWAYS or NEVER), and
		 // the first string of each pair is the visible label. Three columns put the radios in one
		 // row, and the final true draws them inside a group box.
		 final RadioGroupFieldEditor resolve = new RadioGroupFieldEditor(DELETE_ASSOCIATED_GRF, "&Delete associated mapping", 3,
	                new String[][]{{"Prompt", MuleStudioPreferencePage.ActionDialogState.PROMPT.name()}, {"Always", MuleStudioPreferencePage.ActionDialogState.ALWAYS.name()}, {"Never", MuleStudioPreferencePage.ActionDialogState.NEVER.name()}},
	                getFieldEditorParent(), true);
	        this.addField(resolve);
	    
		IntegerFieldEditor recursiveLevel = new IntegerFieldEditor(DATAMAPPER_RECURSIVE_LEVEL, "Levels of recursion", getFieldEditorParent());
		this.addField(recursiveLevel);
		
		// Stores ScriptType constant names, which DataMapperPreferences passes to
		// ScriptType.valueOf, so each value must match an enum constant exactly.
		ComboFieldEditor scriptType = new ComboFieldEditor(DEFAULT_SCRIPT_TYPE, "Default script type",
				new String[][]{{"CTL", ScriptType.CTL.name() }, {"MEL", ScriptType.MEL.name()}}, getFieldEditorParent());
		this.addField(scriptType);
		
		BooleanFieldEditor previewOnSave = new BooleanFieldEditor(UPDATE_PREVIEW_ON_SAVE,"Update preview on save",getFieldEditorParent());
		this.addField(previewOnSave);
		
	}
}
