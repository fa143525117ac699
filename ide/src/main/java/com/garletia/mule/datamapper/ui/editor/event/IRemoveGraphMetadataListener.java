/*
 * Callback for handlers that take a GraphMetadata to remove; RemoveMetadataGraphEvent delivers it
 * through removeGraphMetadata.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveGraphMetadataListener extends IEventHandler {

	void removeGraphMetadata(GraphMetadata graphMetadata);
}
