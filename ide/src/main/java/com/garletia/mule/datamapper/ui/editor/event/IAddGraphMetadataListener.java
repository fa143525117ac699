/*
 * Handler contract for ON_METADATA_ADDED; addGraphMetadata receives the single GraphMetadata being
 * added.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.GraphMetadata;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddGraphMetadataListener extends IEventHandler {
	public void addGraphMetadata(GraphMetadata metadata);
}
