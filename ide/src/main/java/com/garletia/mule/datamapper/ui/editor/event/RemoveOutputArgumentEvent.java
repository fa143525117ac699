/*
 * Event that carries the OutputArgument to remove and passes it to
 * IRemoveOutputArgumentListener.removeOutputArgument on dispatch, typed as
 * ON_OUTPUT_ARGUMENT_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveOutputArgumentEvent implements IEvent<IRemoveOutputArgumentListener> {

	private OutputArgument argument;

	public RemoveOutputArgumentEvent(OutputArgument argument) {
		this.argument = argument;
	}

	@Override
	public EventType<IRemoveOutputArgumentListener> getAssociatedType() {
		return DataMapperEventTypes.ON_OUTPUT_ARGUMENT_REMOVED;
	}

	@Override
	public void dispatch(IRemoveOutputArgumentListener handler) {
		handler.removeOutputArgument(argument);
	}
}
