/*
 * Event that carries the ILookupTable to remove and passes it to
 * IRemoveLookupTableListener.removeLookupTable on dispatch, typed as ON_LOOKUP_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveLookupTableEvent implements IEvent<IRemoveLookupTableListener> {

	private ILookupTable lookup;

	public RemoveLookupTableEvent(ILookupTable argument) {
		this.lookup = argument;
	}

	@Override
	public EventType<IRemoveLookupTableListener> getAssociatedType() {
		return DataMapperEventTypes.ON_LOOKUP_REMOVED;
	}

	@Override
	public void dispatch(IRemoveLookupTableListener handler) {
		handler.removeLookupTable(lookup);
	}
}
