/*
 * Handler contract for ON_INPUT_ARGUMENT_ADDED; addInputArgument receives the one InputArgument
 * the event carries.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddInputArgumentListener extends IEventHandler {
	public void addInputArgument(InputArgument inputArgument);
}
