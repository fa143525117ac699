/*
 * Callback for handlers that take the list of ValidationMessage objects for a data mapper flow.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ValidationMessage;

import java.util.List;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IValidatedDataMapperFlowListener extends IEventHandler {

	public void onValidatedDataMapperFlow(List<ValidationMessage> validationMessages);
}
