/*
 * Produces MEL script text. Fields are referenced as input.x and output.x, and arguments as
 * inputArguments.x and outputArguments.x. Generated scripts begin with a //MEL line and have no
 * suffix. The builder holds one parser for field assignments and one for output argument
 * assignments. It converts between types by asking the output type to adapt the input expression,
 * and it passes itself in so that the type can call its conversion methods.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;

public class MELScriptBuilder extends AbstractScriptBuilder {
	
	public MELScriptBuilder(IScriptParser scriptParser, IScriptParser outputArgumentScriptParser) {
		this.fieldScriptParser = scriptParser;
		this.outputArgumentScriptParser = outputArgumentScriptParser;
	}

	@Override
	protected String adapt(IMetadataType inputType, IMetadataType outputType, String inputFieldAssignment) {
		 // For example, a List output type given a simple input wraps the converted expression in
		 // brackets, and it returns null if the two types do not fit.
		 return outputType.adapt(inputType, inputFieldAssignment,this);
	}

	@Override
	protected String generateLookupExpression(LookupTableFieldDecorator lookupTable, String assignmentCode) {
		// The table name is inserted unquoted and the keys go inside brackets, for example
		// lookup(rates).get([input.code]).
		return "lookup(" + lookupTable.getLookup().getName() + ").get([" + assignmentCode
				+ "])";
	}

	@Override
	public String generateOutputFieldExpression(String fieldName) {
		return "output." + fieldName;
	}

	@Override
	public String generateInputFieldExpression(String fieldName) {
		return "input." + fieldName;
	}

	@Override
	public String generateInputArgumentAssignmentExpression(String inputArgumentName){
		return "inputArguments." + inputArgumentName;
	}
	
	@Override
	protected String getScriptPrefix() {
		return "//MEL\n";
	}
	
	@Override
	protected String getScriptSufix() {
		return "";
	}
	
	@Override
	public String generateOutputArgumentExpression(String argumentName) {
		return "outputArguments." + argumentName;
	}
	
	@Override
	public String generateString2Byte(String expression, String defaultValue) {
		// The bytes are encoded as UTF-8, and the null-check wrapper's text is placed in front of
		// the call.
		return wrapWithIsExpressionNull(expression, defaultValue) + expression  + ".getBytes(\"utf-8\")";
	}
}
