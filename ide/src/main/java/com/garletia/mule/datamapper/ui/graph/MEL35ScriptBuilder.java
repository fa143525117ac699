/*
 * MEL builder variant whose null-check ternary hook returns just the method call, dropping the
 * expression and default value.
 */
package com.garletia.mule.datamapper.ui.graph;

public class MEL35ScriptBuilder extends MELScriptBuilder {

	public MEL35ScriptBuilder(IScriptParser scriptParser, IScriptParser outputArgumentScriptParser) {
		super(scriptParser, outputArgumentScriptParser);
	}
	
	@Override
	protected String createIsNullTernary(String expression, String defaultValue, String methodToInvoke){
		return methodToInvoke;
	}

}
