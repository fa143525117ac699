/*
 * Generates CTL2 transform scripts. Field references become $out.0.name and $in.0.name, and
 * arguments become dictionary.name, with output arguments using the same dictionary form as input
 * ones. A script starts with the transform() header from the prefix template and ends with the
 * suffix, and each inserted expression goes right after the transform function's opening brace.
 * The two parsers it is built with are kept in inherited fields.
 */
package com.garletia.mule.datamapper.ui.graph;

public class CTLScriptBuilder extends AbstractScriptBuilder {

	/**
	 * Appended after transform() is closed. Each optional lifecycle function appears only as a
	 * commented-out stub, so the generated script defines transform() alone.
	 */
	public static String TRANSFORM_POSTFIX_TEMPLATE = "\n// Called during component initialization."
			+ "\n// function boolean init() {}\n"
			+ "\n// Called during each graph run before the transform is executed. May be used to allocate and initialize resources"
			+ "\n// required by the transform. All resources allocated within this method should be released"
			+ "\n// by the postExecute() method."
			+ "\n// function void preExecute() {}\n"
			+ "\n// Called only if transform() throws an exception."
			+ "\n// function integer transformOnError(string errorMessage, string stackTrace) {}\n"
			+ "\n// Called during each graph run after the entire transform was executed. Should be used to free any resources"
			+ "\n// allocated within the preExecute() method."
			+ "\n// function void postExecute() {}\n"
			+ "\n// Called to return a user-defined error message when an error occurs."
			+ "\n// function string getMessage() {}\n";
	/**
	 * //#CTL2\n\n// Transforms input record into output record.\nfunction integer transform() {\n
	 */
	public static String TRANSFORM_PREFIX_TEMPLATE = "//#CTL2\n\n// Transforms input record into output record.\nfunction integer transform() {\n";

	public CTLScriptBuilder(IScriptParser scriptParser,	CTLOutputArgumentScriptParser ctlOutputArgumentScriptParser) {
		this.fieldScriptParser = scriptParser;
		this.outputArgumentScriptParser = ctlOutputArgumentScriptParser;
	}

	@Override
	public String generateOutputFieldExpression(String fieldName) {
		return new StringBuilder("$out.0.").append(fieldName).toString();
	}

	@Override
	public String generateInputFieldExpression(String fieldName) {
		return new StringBuilder("$in.0.").append(fieldName).toString();
	}

	@Override
	public String generateInputArgumentAssignmentExpression(String inputArgumentName) {
		return new StringBuilder("dictionary.").append(inputArgumentName).toString();
	}

	@Override
	protected String getScriptPrefix() {
		return TRANSFORM_PREFIX_TEMPLATE;
	}

	@Override
	protected void insertExpression(String expression, StringBuffer result) {
		// Finds the first "transform" in the buffer and the first brace after it. With the prefix
		// in place, that brace opens the body of transform(), because the comment above the header
		// has a capital T ("Transforms") and so does not match. Each call inserts at the top of
		// the body, so later expressions end up above earlier ones.
		int transformFunction = result.indexOf("transform");
		int startMethodIndex = result.indexOf("{", transformFunction);
		result.insert(startMethodIndex + 1, new StringBuilder("\n\t").append(expression).toString());
	}

	@Override
	protected String getScriptSufix() {
		StringBuilder result = new StringBuilder();
		// Ends the body with return ALL and the closing brace, so inserted statements always sit
		// between the header and this return.
		result.append("\treturn ALL;").append("\n").append("}").append("\n");
		result.append(TRANSFORM_POSTFIX_TEMPLATE);

		return result.toString();
	}

	@Override
	public String generateOutputArgumentExpression(String argumentName) {
		return generateInputArgumentAssignmentExpression(argumentName);
	}

	@Override
	public String generateString2Byte(String expression, String defaultValue) {
		// Passes the raw expression, the default value and a UTF-8 str2byte conversion of the
		// expression to the inherited createIsNullTernary.
		return createIsNullTernary(expression, defaultValue, new StringBuilder("str2byte(").append(expression).append(",\"utf-8\")").toString());
	}
	
}
