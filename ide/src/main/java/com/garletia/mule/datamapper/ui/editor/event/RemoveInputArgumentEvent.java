/*
 * Event that carries the InputArgument to remove and passes it to
 * IRemoveInputArgumentListener.removeInputArgument on dispatch, typed as
 * ON_INPUT_ARGUMENT_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveInputArgumentEvent implements IEvent<IRemoveInputArgumentListener> {

	private InputArgument argument;

	public RemoveInputArgumentEvent(InputArgument argument) {
		this.argument = argument;
	}

	@Override
	public EventType<IRemoveInputArgumentListener> getAssociatedType() {
		return DataMapperEventTypes.ON_INPUT_ARGUMENT_REMOVED;
	}

	@Override
	public void dispatch(IRemoveInputArgumentListener handler) {
		handler.removeInputArgument(argument);
	}
}
