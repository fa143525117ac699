package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding a new metadata mapping.
 *
 */
public class AddMetadataMappingEvent implements IEvent<IAddMetadataMappingListener> {
    /**
     * the added mapping, needed to update the graph view.
     */
    private IMetadataAssociation argument;

    /**
     * The mapping is passed to the listener exactly as given, and null is not checked.
     */
    public AddMetadataMappingEvent(IMetadataAssociation argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddMetadataMappingListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_METADATA_MAPPING_ADDED;
    }

    @Override
    public void dispatch(IAddMetadataMappingListener handler) {
        handler.addMapping(this.argument);
    }
}
