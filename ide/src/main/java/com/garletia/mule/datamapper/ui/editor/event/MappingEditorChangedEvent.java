/*
 * Event that carries a MappingEditorType and passes it to
 * IMappingEditorChangedListener.onMappingEditorChanged on dispatch. getAssociatedType identifies
 * it as ON_MAPPING_EDITOR_CHANGED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.editor.association.MappingEditorType;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class MappingEditorChangedEvent implements IEvent<IMappingEditorChangedListener> {

	private MappingEditorType argument;

	public MappingEditorChangedEvent(MappingEditorType argument) {
		this.argument = argument;
	}

	@Override
	public EventType<IMappingEditorChangedListener> getAssociatedType() {
		return DataMapperEventTypes.ON_MAPPING_EDITOR_CHANGED;
	}

	@Override
	public void dispatch(IMappingEditorChangedListener handler) {
		handler.onMappingEditorChanged(argument);
	}
}
