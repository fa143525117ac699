package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * MEL completion in the script editor: at the start of a script it offers the mapping's root
 * names and functions, after a string literal the methods of String.
 */
public class MELAnalyzerTest {

	@Test
	public void emptyScriptOffersRootNamesAndFunctions() {
		// Without a mapping or flow the root names and functions are still offered.
		List<String> labels = labels(new MELAnalyzer(null, null).analyze(""));
		assertTrue(labels.toString(), labels.contains("input"));
		assertTrue(labels.toString(), labels.contains("inputArguments"));
		assertTrue(labels.toString(), labels.contains("str2date(String,String) : Date"));
	}

	@Test
	public void afterStringLiteralOffersStringMethods() {
		List<ScriptCompletion> completions = new MELAnalyzer(null, null).analyze("'abc'.");
		List<String> scripts = new ArrayList<String>();
		for (ScriptCompletion completion : completions) {
			// getScript is the text inserted, getLabel the signature shown: a method with
			// parameters inserts up to "(", one without inserts "()".
			scripts.add(completion.getScript());
		}
		assertTrue(scripts.toString(), scripts.contains("toUpperCase()"));
		assertTrue(scripts.toString(), scripts.contains("substring("));
		assertTrue(labels(completions).toString(), labels(completions).contains("substring(int) : String"));
	}

	private static List<String> labels(List<ScriptCompletion> completions) {
		List<String> labels = new ArrayList<String>();
		for (ScriptCompletion completion : completions) {
			labels.add(completion.getLabel());
		}
		return labels;
	}
}
