/*
 * Handler contract for ON_BULK_METADATA_ADDED, which delivers a whole List of GraphMetadata in one
 * call rather than one call per item.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IBulkAddGraphMetadataListener extends IEventHandler {
	public void bulkAddGraphMetadata(List<GraphMetadata> metadataList);
}
