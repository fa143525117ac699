/*
 * Handler contract for ON_METADATA_FIELD_EDITED; EditMetadataFieldEvent passes the field first,
 * then its oldName, then its oldType.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IEditMetadataFieldListener extends IEventHandler {
	public void editMetadataField(FieldMetadata field, String oldName, IMetadataType oldType);
}
