/*
 * Handler contract for ON_OUTPUT_ARGUMENT_ADDED; addOutputArgument receives the OutputArgument the
 * event carries.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddOutputArgumentListener extends IEventHandler {
	public void addOutputArgument(OutputArgument outputArgument);
}
