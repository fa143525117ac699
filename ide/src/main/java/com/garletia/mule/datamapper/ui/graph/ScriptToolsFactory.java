/*
 * Creates script builders and analyzers for CTL or MEL scripts, wiring each builder with a
 * matching script parser and output-argument parser. For MEL, isServerBiggerThan35 reads the
 * server definition of the current design-context project to choose between the 3.5 builder and
 * the older one. Both factory methods therefore need a project to be open whenever MEL is
 * requested.
 */
package com.garletia.mule.datamapper.ui.graph;

import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.model.IMuleProject;

public class ScriptToolsFactory {

	public static IScriptBuilder getScriptBuilder(ScriptType scriptType) {
		IScriptBuilder result = null;
		switch (scriptType) {
		case CTL:
			result = new CTLScriptBuilder(new CTLScriptParser(),
					new CTLOutputArgumentScriptParser());
			break;
		case MEL: {
			if(isServerBiggerThan35()){
				result = new MEL35ScriptBuilder(new MELScriptParser(), new MELOutputArgumentScriptParser());
			}else{
				result = new MELScriptBuilder(new MELScriptParser(),
						new MELOutputArgumentScriptParser()); 
			}
			
		}
			break;
		default: {
			throw new RuntimeException("Script not supported "
					+ scriptType.name());
		}
		}
		return result;
	}

	public static IScriptAnalyzer getScriptAnalyzer(
			IMetadataAssociation baseAssociation) {

		IScriptAnalyzer result = null;
		ScriptType scriptType = baseAssociation.getScript().getType();
		switch (scriptType) {
		case CTL: {

			CTLScriptParser scriptParser = new CTLScriptParser();
			CTLOutputArgumentScriptParser outputArgumentParser = new CTLOutputArgumentScriptParser();
			// The analyzer gets the same parser instances the builder was built with, so building
			// and analysis share one parser pair.
			result = new ScriptAnalyzer(baseAssociation, new CTLScriptBuilder(
					scriptParser, outputArgumentParser), scriptParser,
					outputArgumentParser);
		}
			break;
		case MEL: {
			MELScriptParser scriptParser = new MELScriptParser();
			MELOutputArgumentScriptParser outputArgumentParser = new MELOutputArgumentScriptParser();

			// MEL35ScriptBuilder is assigned to this variable, so it extends MELScriptBuilder and
			// either choice fits here.
			MELScriptBuilder scriptBuilder;
			if( isServerBiggerThan35()){
				scriptBuilder = new MEL35ScriptBuilder(scriptParser, outputArgumentParser);
			}
			else{
				scriptBuilder = new MELScriptBuilder(scriptParser, outputArgumentParser);
			}
			
			result = new ScriptAnalyzer(baseAssociation, scriptBuilder,scriptParser, outputArgumentParser);
		}
			break;
		default: {
			throw new RuntimeException("Script not supported "
					+ scriptType.name());
		}
		}

		return result;
	}

	public static boolean isServerBiggerThan35() {
		IMuleProject project = MuleCorePlugin.getDesignContext().getMuleProject();
		// A comparison result of zero also counts, so a server at exactly 3.5 gets the MEL35
		// builder.
		if (project.getServerDefinition().compareVersionTo("3.5") >= 0) {
			return true;
		} else {
			return false;
		}
	}

}
