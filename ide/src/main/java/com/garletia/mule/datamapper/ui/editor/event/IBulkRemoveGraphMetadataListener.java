/*
 * Handler contract for ON_BULK_METADATA_REMOVED; bulkRemoveGraphMetadata gets every removed
 * GraphMetadata together as one List.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IBulkRemoveGraphMetadataListener extends IEventHandler {
	public void bulkRemoveGraphMetadata(List<GraphMetadata> metadataList);
}
