/*
 * Event that carries the IMetadataAssociation whose mapping code changed. On dispatch it passes
 * that association to the handler's onMappingCodeModified, and it is typed as
 * ON_MAPPING_CODE_CHANGED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class MappingCodeChangedEvent implements IEvent<IMappingCodeChangedListener> {

	private IMetadataAssociation argument;

	public MappingCodeChangedEvent(IMetadataAssociation argument) {
		this.argument = argument;
	}

	@Override
	public EventType<IMappingCodeChangedListener> getAssociatedType() {
		return DataMapperEventTypes.ON_MAPPING_CODE_CHANGED;
	}

	@Override
	public void dispatch(IMappingCodeChangedListener handler) {
		handler.onMappingCodeModified(argument);
	}
}
