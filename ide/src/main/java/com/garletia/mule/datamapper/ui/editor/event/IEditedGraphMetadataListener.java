/*
 * Handler contract for ON_METADATA_EDITED, invoked by EditGraphMetadataFieldEvent with the edited
 * GraphMetadata.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IEditedGraphMetadataListener extends IEventHandler {
	public void editedGraphMetadata(GraphMetadata metadata);
}
