/*
 * Decides which mapping features are available, based on the Mule project's server version. Script
 * type, flow-ref lookups and output arguments all depend on one check for version 3.4.0 or later;
 * at or above that version the script type comes from DataMapperPreferences.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;

import org.mule.tooling.core.model.IMuleProject;

public class RuntimeFeaturesSupports {

	private IMuleProject muleProject;

	public RuntimeFeaturesSupports(IDataMapperFlow flow) {
		this.muleProject = flow.getMuleProject();
	}

	public RuntimeFeaturesSupports(IMuleProject muleProject) {
		this.muleProject = muleProject;
	}

	public ScriptType getCurrentScriptType() {
		if (is340OrBigger()) {
			DataMapperPreferences prefences = DataMapperPreferences.getDefault();
			return prefences.getDefaultScriptType();
		} else {
			return ScriptType.CTL;
		}
	}

	public boolean getSupportFlowRefLookup() {
		return is340OrBigger();
	}

	public boolean getSupportOutputArguments() {
		return is340OrBigger();
	}

	private boolean is340OrBigger() {
		// With no project there is no server to compare, so every feature counts as supported.
		if (muleProject == null) {
			return true;
		}
		if (muleProject.getServerDefinition().compareVersionTo("3.4.0") >= 0) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

}
