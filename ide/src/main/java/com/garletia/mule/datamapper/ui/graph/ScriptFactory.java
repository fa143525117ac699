/*
 * Builds IScript objects for a transform component. getScript picks the script kind from the
 * component's transformClass property, while createScript picks it from an explicit ScriptType and
 * loads the given code into the new script.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLComponent;

public class ScriptFactory {

	public static IScript getScript(ETLComponent transformComponent) {
		Object scriptClassProperty = transformComponent
				.getPropertyValue("transformClass");
		IScript script = null;
		// A missing or empty transformClass means the default CTL script. Only the exact MEL
		// transform class name yields a MEL script, and any other value throws.
		if (scriptClassProperty == null || StringUtils.isEmpty(scriptClassProperty.toString())) {
			script = new CTLScript(transformComponent);
		}else if(scriptClassProperty.toString().equals("com.garletia.datamapper.transform.MelRecordTransform")){
			//MEL
			script = new MELScript(transformComponent);
		}
		else {
			throw new RuntimeException("Script not supported " + scriptClassProperty.toString());
		}
		return script;
	}

	public static IScript createScript(ETLComponent transformComponent,
			ScriptType scriptType, String script) {
		IScript result = null;
		switch (scriptType) {
		case CTL: {

			CTLScript ctlscript = new CTLScript(transformComponent);
			ctlscript.setCode(script);
			result = ctlscript;
		}
			break;
		case MEL: {
			MELScript melscript = new MELScript(transformComponent);
			melscript.setCode(script);
			result = melscript;
		}
			break;
		default: {
			throw new RuntimeException("Script not supported "
					+ scriptType.name());
		}
		}

		return result;
	}

}
