/*
 * Holds one completion proposal: its script text, label, documentation, and whether it is a
 * function or a field. All four are set once in the constructor and only read afterwards.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

public class ScriptCompletion {
	private String script;
	private ScriptCompletionType type;
	private String label;
	private String documentation;
	
	
	public ScriptCompletion(String script, String label, String documentation,
			ScriptCompletionType type) {
		this.script = script;
		this.label = label;
		this.documentation = documentation;
		this.type = type;
	}


	public String getDocumentation() {
		return documentation;
	}

	public String getScript() {
		return script;
	}


	public ScriptCompletionType getType() {
		return type;
	}
	
	public String getLabel() {
		return label;
	}
}
