/*
 * Handler contract for ON_METADATA_MAPPING_ADDED; addMapping receives the new IMetadataAssociation
 * the event carries.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddMetadataMappingListener extends IEventHandler {
	public void addMapping(IMetadataAssociation association);
}
