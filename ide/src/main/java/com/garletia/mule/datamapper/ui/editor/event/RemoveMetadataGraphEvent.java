/*
 * Event that carries the GraphMetadata to remove and passes it to
 * IRemoveGraphMetadataListener.removeGraphMetadata on dispatch, typed as ON_METADATA_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveMetadataGraphEvent implements IEvent<IRemoveGraphMetadataListener> {

	private GraphMetadata argument;

	public RemoveMetadataGraphEvent(GraphMetadata argument) {
		this.argument = argument;
	}

	@Override
	public EventType<IRemoveGraphMetadataListener> getAssociatedType() {
		return DataMapperEventTypes.ON_METADATA_REMOVED;
	}

	@Override
	public void dispatch(IRemoveGraphMetadataListener handler) {
		handler.removeGraphMetadata(argument);
	}
}
