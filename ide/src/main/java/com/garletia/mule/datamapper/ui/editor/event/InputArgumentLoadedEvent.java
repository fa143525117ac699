/*
 * Event that carries an IInputArgumentsAccessor and passes it to the given
 * IInputArgumentListener's onInputArgumentLoaded. getAssociatedType returns
 * ON_INPUT_ARGUMENTS_LOADED, so the bus can tell which handler type the event is for.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class InputArgumentLoadedEvent implements IEvent<IInputArgumentListener> {

	private IInputArgumentsAccessor inputArgument;

	public InputArgumentLoadedEvent(IInputArgumentsAccessor argument) {
		this.inputArgument = argument;
	}

	@Override
	public EventType<IInputArgumentListener> getAssociatedType() {
		return DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED;
	}

	@Override
	public void dispatch(IInputArgumentListener handler) {
		handler.onInputArgumentLoaded(inputArgument);
	}
}
