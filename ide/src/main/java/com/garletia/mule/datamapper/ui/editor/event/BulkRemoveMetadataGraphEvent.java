package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Despite its name, this event is delivered to bulk add listeners under the bulk added type.
 */
public class BulkRemoveMetadataGraphEvent implements IEvent<IBulkAddGraphMetadataListener> {
	
	/**
	 * the list of graph metadata elements carried by this event, dispatched to bulk add listeners.
     */
	private List<GraphMetadata> metadatas;
	
	/**
	 * The list reference is stored, not copied, so later changes are seen at dispatch.
	 */
	public BulkRemoveMetadataGraphEvent(List<GraphMetadata> metadatas) {
		this.metadatas = metadatas;
	}
	
	@Override
    public EventType<IBulkAddGraphMetadataListener> getAssociatedType() {
        return DataMapperEventTypes.ON_BULK_METADATA_ADDED;
    }

    @Override
    public void dispatch(IBulkAddGraphMetadataListener handler) {
    	handler.bulkAddGraphMetadata(metadatas);
    }
}
