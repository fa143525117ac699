/*
 * Event that carries the FieldMetadata to remove and passes it to
 * IRemoveMetadataFieldListener.removeMetadataField on dispatch, typed as
 * ON_METADATA_FIELD_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveMetadataFieldEvent implements IEvent<IRemoveMetadataFieldListener> {

	private FieldMetadata argument;

	public RemoveMetadataFieldEvent(FieldMetadata argument) {
		this.argument = argument;
	}

	@Override
	public EventType<IRemoveMetadataFieldListener> getAssociatedType() {
		return DataMapperEventTypes.ON_METADATA_FIELD_REMOVED;
	}

	@Override
	public void dispatch(IRemoveMetadataFieldListener handler) {
		handler.removeMetadataField(argument);
	}
}
