/*
 * Returns the validator for a script by its type, casting it to CTLScript or MELScript. The
 * script's getType must agree with its class, or the cast fails.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.graph.impl.CTLScriptValidator;
import com.garletia.mule.datamapper.ui.graph.impl.MELScriptValidator;

public class ScriptValidatorFactory {

	public static IValidateAware getScriptValidator(IScript script, IMetadataAssociation association){
		switch (script.getType()){
		case CTL: return new CTLScriptValidator ((CTLScript) script, association);
		case MEL: return new MELScriptValidator ((MELScript) script, association);
		default: throw new RuntimeException("No validator found for " + script.getType());
		}
		
	}

}
