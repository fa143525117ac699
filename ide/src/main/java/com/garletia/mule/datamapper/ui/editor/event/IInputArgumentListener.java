/*
 * Handler contract for ON_INPUT_ARGUMENTS_LOADED, which receives an IInputArgumentsAccessor over
 * the arguments rather than a list.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IInputArgumentListener extends IEventHandler {
	public void onInputArgumentLoaded(IInputArgumentsAccessor inputArguments);
}
