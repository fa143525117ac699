package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding a new lookup table.
 *
 */
public class AddLookupTableEvent implements IEvent<IAddLookupTableListener> {
    /**
     * the added lookup table, needed to update the graph view.
     */
    private ILookupTable argument;

    /**
     * The table is passed to the listener exactly as given, and null is not checked.
     */
    public AddLookupTableEvent(ILookupTable argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddLookupTableListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_LOOKUP_ADDED;
    }

    @Override
    public void dispatch(IAddLookupTableListener handler) {
        handler.addILookupTable(this.argument);
    }
}
