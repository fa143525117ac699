package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * event carrying a list of graph metadata elements, dispatched to bulk add listeners
 *
 */
public class BulkAddMetadataGraphEvent implements IEvent<IBulkAddGraphMetadataListener> {
    /**
     * the list of graph metadata elements carried by this event.
     */
    private List<GraphMetadata> metadatas;

    /**
     * The list reference is stored, not copied, so changes made to it before dispatch are seen by
     * the listener.
     */
    public BulkAddMetadataGraphEvent(List<GraphMetadata> metadatas) {
        this.metadatas = metadatas;
    }

    @Override
    public EventType<IBulkAddGraphMetadataListener> getAssociatedType() {
        return DataMapperEventTypes.ON_BULK_METADATA_ADDED;
    }

    @Override
    public void dispatch(IBulkAddGraphMetadataListener handler) {
        // Listeners receive the list as stored, which may be empty.
        handler.bulkAddGraphMetadata(metadatas);
    }
}
