package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * event carrying a list of graph metadata elements, dispatched to bulk remove listeners
 */
public class BulkRemoveMetadataGraphEvent implements IEvent<IBulkRemoveGraphMetadataListener> {
	
	/**
	 * the list of graph metadata elements carried by this event, dispatched to bulk remove listeners.
     */
	private List<GraphMetadata> metadatas;
	
	/**
	 * The list reference is stored, not copied, so later changes are seen at dispatch.
	 */
	public BulkRemoveMetadataGraphEvent(List<GraphMetadata> metadatas) {
		this.metadatas = metadatas;
	}
	
	@Override
    public EventType<IBulkRemoveGraphMetadataListener> getAssociatedType() {
        return DataMapperEventTypes.ON_BULK_METADATA_REMOVED;
    }

    @Override
    public void dispatch(IBulkRemoveGraphMetadataListener handler) {
    	handler.bulkRemoveGraphMetadata(metadatas);
    }
}
