/*
 * Kind of completion proposal: a callable function or a field.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

public enum ScriptCompletionType {
	Function,
	Field,
}
