/*
 * Produces completion proposals for a script string.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import java.util.List;

public interface ScriptAnalyzer {
	List<ScriptCompletion> analyze(String script);
}
