/*
 * Exposes the CTL script stored on an ETL component as an IScript. The code lives in the
 * component's "transform" property: it is read back as text and written as an ExString. Reads and
 * writes go straight to whichever component is currently set, so calling setEtlComponent switches
 * the script that is seen.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

public class CTLScript implements IScript {

	private ETLComponent etlComponent;
	public static final String TRANSFORM_CODE = "transform";
	
	public CTLScript(ETLComponent etlComponent) {
		this.etlComponent = etlComponent;
	}
	
	@Override
	public ScriptType getType() {
		return ScriptType.CTL;
	}

	@Override
	public String getCode() {
		Object scriptPropertyValue = this.getEtlComponent().getPropertyValue(TRANSFORM_CODE);
		// An unset property yields null rather than the text "null".
		return  scriptPropertyValue == null ? null : scriptPropertyValue.toString();
	}

	@Override
	public void setCode(String script) {
		this.getEtlComponent().setPropertyValue(TRANSFORM_CODE, new ExString(script));
	}

	public ETLComponent getEtlComponent() {
		return etlComponent;
	}

	public void setEtlComponent(ETLComponent etlComponent) {
		this.etlComponent = etlComponent;
	}


}
