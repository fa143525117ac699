/*
 * Lets a component be handed the MuleConfiguration it should work against.
 */
package com.garletia.mule.datamapper.ui.wizard;

import org.mule.tooling.model.messageflow.MuleConfiguration;

public interface IMuleConfigurationAware {

	void setMuleConfiguration(MuleConfiguration muleConfiguration);

}
