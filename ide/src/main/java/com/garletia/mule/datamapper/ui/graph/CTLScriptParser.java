/*
 * Supplies the CTL2 regular expressions the base parser uses to find dictionary arguments, lookup
 * calls, $in.0 input fields and $out.0 assignments in script text.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.regex.Pattern;

public class CTLScriptParser extends AbstractScriptParser {

	// dictionary.variable
	private static final Pattern INPUT_ARGUMENT_PATTERN = Pattern.compile("dictionary.([a-zA-Z0-9_]*)");

	// lookup(csv_lookup).get($in.0.key1+$in.0.key2).name
	private static final Pattern LOOKUP_PATTERN = Pattern.compile("lookup\\(([ a-zA-Z0-9_]*)\\)\\.get\\([ $\\.a-zA-Z0-9_,+\"]*\\)\\.([a-zA-Z0-9_]*)");

	// $in.0.customerId
	private static final Pattern INPUT_FIELD_PATTERN = Pattern.compile("\\$in.0.([a-zA-Z0-9_]*)");
	
	protected String generateOutputFieldAssignment(String targetFieldName) {
		return new StringBuilder("$out.0.").append(targetFieldName).toString();
	}

	protected Pattern getInputArgumentPattern() {
		return INPUT_ARGUMENT_PATTERN;
	}
	
	protected Pattern getLookupPattern() {
		return LOOKUP_PATTERN;
	}

	protected Pattern getInputFieldPattern() {
		return INPUT_FIELD_PATTERN;
	}

	protected Pattern getOutputFieldPattern(String targetFieldName) {
		String outputFieldAssignment = generateOutputFieldAssignment(targetFieldName);
		// The leading backslash makes $ match literally. For example, "total" gives \$out.0.total[
		// ]*=, which matches "$out.0.total =" but not "$out.0.totals =".
		Pattern pattern = Pattern.compile("\\" + outputFieldAssignment + "[ ]*=");
		return pattern;
	}

}
