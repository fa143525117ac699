/*
 * Supplies the MEL patterns that AbstractScriptParser uses for field assignment scripts. A target
 * is matched as output.name followed by optional spaces and "=". Inputs are recognised as
 * inputArguments.x, input.x and lookup(name).get([keys]).field, and group 1 captures the
 * referenced name in each input pattern.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.regex.Pattern;

public class MELScriptParser extends AbstractScriptParser {

	/** Input expression paterrn for a input argument */
	protected final static Pattern INPUT_ARGUMENT_PATTERN = Pattern.compile("inputArguments.([a-zA-Z0-9_]*)");

	// Matches lookup(name).get([keys]).field
	protected final static Pattern LOOKUP_PATTERN = Pattern.compile("lookup\\(([ a-zA-Z0-9_]*)\\)\\.get\\(\\[[ \\.a-zA-Z0-9_,+\"]*\\]\\)\\.([a-zA-Z0-9_]*)");
	
	/** Input expression paterrn for a input field */
	public final static Pattern INPUT_FIELD_PATTERN = Pattern.compile(".?input\\.([a-zA-Z0-9_]*)");

	@Override
	protected Pattern getOutputFieldPattern(String targetFieldName) {
		String outputFieldAssignment = generateOutputFieldAssignment(targetFieldName);
		// A pattern is compiled on each call, so "total" gives output.total[ ]*=.
		Pattern pattern = Pattern.compile(outputFieldAssignment + "[ ]*=");
		return pattern;
	}

	/**
	 * Creates the assignment target
	 * <code>output.fieldName</code>
	 */
	@Override
	protected String generateOutputFieldAssignment(String targetFieldName) {
		return "output." + targetFieldName;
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

}
