package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding new graph metadata.
 *
 */
public class AddMetadataGraphEvent implements IEvent<IAddGraphMetadataListener> {
    /**
     * the added graph metadata, needed to update the graph view.
     */
    private GraphMetadata argument;

    /**
     * The metadata is passed to the listener exactly as given, and null is not checked.
     */
    public AddMetadataGraphEvent(GraphMetadata argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddGraphMetadataListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_METADATA_ADDED;
    }

    @Override
    public void dispatch(IAddGraphMetadataListener handler) {
        handler.addGraphMetadata(this.argument);
    }
}
