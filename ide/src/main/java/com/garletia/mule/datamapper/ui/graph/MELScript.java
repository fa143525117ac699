/*
 * Keeps a MEL transformation in an ETL component's properties. The script text lives in the
 * melScript property, and construction sets the transformClass property to the MEL record
 * transform class so that the component runs the script as MEL.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

public class MELScript implements IScript {

	public static final String MEL_RECORD_TRANSFORM_CLASSNAME = "com.garletia.datamapper.transform.MelRecordTransform";
	
	public static final String MEL_TRANSFORM_CODE = "melScript";

	private ETLComponent etlComponent;

	public MELScript(ETLComponent etlComponent) {
		this.etlComponent = etlComponent;
		// The check runs only here, before any code is read or written; setEtlComponent does not
		// repeat it.
		this.validateConfiguration();
	}

	private void validateConfiguration() {
		Object propertyValue = getEtlComponent().getPropertyValue("transformClass");
		// A missing value or a different class name is overwritten; a matching value is left as it
		// is.
		if (propertyValue == null || !propertyValue.toString().equals(MEL_RECORD_TRANSFORM_CLASSNAME)) {
			getEtlComponent().setPropertyValue("transformClass", MEL_RECORD_TRANSFORM_CLASSNAME);
		}
	}

	@Override
	public ScriptType getType() {
		return ScriptType.MEL;
	}

	@Override
	public String getCode() {
		Object scriptPropertyValue = getEtlComponent().getPropertyValue(MEL_TRANSFORM_CODE);
		// Returns null when the property is unset, and the value's string form otherwise.
		return scriptPropertyValue == null ? null : scriptPropertyValue.toString();
	}

	@Override
	public void setCode(String script) {
		// The text is stored wrapped in ExString, the component model's string value type.
		getEtlComponent().setPropertyValue(MEL_TRANSFORM_CODE, new ExString(script));
	}

	public ETLComponent getEtlComponent() {
		return etlComponent;
	}

	public void setEtlComponent(ETLComponent etlComponent) {
		this.etlComponent = etlComponent;
	}

}
