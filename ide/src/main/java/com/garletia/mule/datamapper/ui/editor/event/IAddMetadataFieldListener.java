/*
 * Handler contract for ON_METADATA_FIELD_ADDED; addMetadataField receives the added FieldMetadata.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddMetadataFieldListener extends IEventHandler {
	public void addMetadataField(FieldMetadata field);
}
