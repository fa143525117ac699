/*
 * Checks an object against a Mule project and returns validation messages.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.List;

import org.mule.tooling.core.model.IMuleProject;

public interface IValidateAware {

	public List<ValidationMessage> validate(IMuleProject graphProject);
	
}
