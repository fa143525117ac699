/*
 * Wraps one edited GraphMetadata and, when dispatched, calls editedGraphMetadata on each
 * IEditedGraphMetadataListener registered for ON_METADATA_EDITED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class EditGraphMetadataFieldEvent implements IEvent<IEditedGraphMetadataListener> {

	/**
	 * Stored as the constructor received it, and dispatch forwards this same reference.
	 */
	private GraphMetadata metadata;
	
	public EditGraphMetadataFieldEvent(GraphMetadata metadata) {
		this.metadata = metadata;
	}

	public EventType<IEditedGraphMetadataListener> getAssociatedType() {
		return DataMapperEventTypes.ON_METADATA_EDITED;
	}

	@Override
	public void dispatch(IEditedGraphMetadataListener handler) {
		handler.editedGraphMetadata(this.metadata);
	}

}
