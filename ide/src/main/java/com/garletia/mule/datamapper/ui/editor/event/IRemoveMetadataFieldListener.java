/*
 * Callback for handlers that take a FieldMetadata to remove; RemoveMetadataFieldEvent delivers it
 * through removeMetadataField.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveMetadataFieldListener extends IEventHandler {

	void removeMetadataField(FieldMetadata field);
}
