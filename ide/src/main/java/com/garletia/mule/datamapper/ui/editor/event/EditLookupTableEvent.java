/*
 * Posts an edited ILookupTable under ON_LOOKUP_EDITED, and dispatch passes the stored table to
 * editLookupTable on each listener.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class EditLookupTableEvent implements IEvent<IEditLookupTableListener> {
	
	private ILookupTable lookup;
	
	/**
	 * The parameter is named argument, but it is the lookup table that dispatch later forwards.
	 */
	public EditLookupTableEvent(ILookupTable argument) {
		this.lookup = argument;
	}
	
	public EventType<IEditLookupTableListener> getAssociatedType() {
		return DataMapperEventTypes.ON_LOOKUP_EDITED;
	}

	@Override
	public void dispatch(IEditLookupTableListener handler) {
		handler.editLookupTable(lookup);
	}

}
