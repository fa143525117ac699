/*
 * Parses assignments to output arguments written as dictionary.<name>. The target is found by that
 * text followed by optional spaces and "=". Inside an assigned value, dictionary entries count as
 * arguments, $in.0.<name> as input fields, and lookup(<table>).get(...).<field> as lookups.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.regex.Pattern;

public class CTLOutputArgumentScriptParser extends AbstractScriptParser{


	private static final Pattern INPUT_ARGUMENT_PATTERN = Pattern.compile("dictionary.([a-zA-Z0-9_]*)");
	/**
	 * Group 1 is the lookup name and group 2 the field read after get(). The key list may hold
	 * only spaces, $, dots, letters, digits, underscores, commas, plus signs and double quotes.
	 */
	private static final Pattern LOOKUP_PATTERN = Pattern.compile("lookup\\(([ a-zA-Z0-9_]*)\\)\\.get\\([ $\\.a-zA-Z0-9_,+\"]*\\)\\.([a-zA-Z0-9_]*)");
	private static final Pattern INPUT_FIELD_PATTERN = Pattern.compile("\\$in.0.([a-zA-Z0-9_]*)");

	@Override
	protected String generateOutputFieldAssignment(String targetFieldName) {
		return "dictionary."+targetFieldName;
	}

	@Override
	protected Pattern getInputArgumentPattern() {
		return INPUT_ARGUMENT_PATTERN;
	}
	@Override
	protected Pattern getLookupPattern() {
		return LOOKUP_PATTERN;
	}

	@Override
	protected Pattern getInputFieldPattern() {
		return INPUT_FIELD_PATTERN;
	}

	@Override
	protected Pattern getOutputFieldPattern(String targetFieldName) {
		String outputFieldAssignment = generateOutputFieldAssignment(targetFieldName);
		Pattern pattern = Pattern.compile(outputFieldAssignment+"[ ]*=");
		return pattern;
	}

	
}
