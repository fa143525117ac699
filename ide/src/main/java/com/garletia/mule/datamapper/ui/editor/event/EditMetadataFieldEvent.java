/*
 * Reports an edit of a FieldMetadata under ON_METADATA_FIELD_EDITED. It carries the field together
 * with the oldName and oldType values given at construction, so listeners can compare them with
 * the field's current state.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class EditMetadataFieldEvent implements IEvent<IEditMetadataFieldListener> {
	
	private FieldMetadata argument;
	private IMetadataType oldType;
	private String oldName;

	public EditMetadataFieldEvent(FieldMetadata argument, IMetadataType oldType, String oldName) {
		this.argument = argument;
		this.oldType = oldType;
		this.oldName = oldName;
	}

	public EventType<IEditMetadataFieldListener> getAssociatedType() {
		return DataMapperEventTypes.ON_METADATA_FIELD_EDITED;
	}

	@Override
	public void dispatch(IEditMetadataFieldListener handler) {
		// The listener takes the name before the type, the reverse of the constructor. The two
		// have different types, so a swap here would not compile.
		handler.editMetadataField(argument, oldName, oldType);
	}

}
