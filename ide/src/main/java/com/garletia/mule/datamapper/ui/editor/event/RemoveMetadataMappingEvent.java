/*
 * Event that carries the IMetadataAssociation mapping to remove and passes it to
 * IRemoveMetadataMappingListener.removeMapping on dispatch, typed as ON_METADATA_MAPPING_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveMetadataMappingEvent implements IEvent<IRemoveMetadataMappingListener> {

	private IMetadataAssociation mapping;

	public RemoveMetadataMappingEvent(IMetadataAssociation mapping) {
		this.mapping = mapping;
	}

	@Override
	public EventType<IRemoveMetadataMappingListener> getAssociatedType() {
		return DataMapperEventTypes.ON_METADATA_MAPPING_REMOVED;
	}

	@Override
	public void dispatch(IRemoveMetadataMappingListener handler) {
		handler.removeMapping(mapping);
	}
}
