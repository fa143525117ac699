/*
 * Callback for handlers that take an IMetadataAssociation mapping to remove;
 * RemoveMetadataMappingEvent delivers it through removeMapping.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveMetadataMappingListener extends IEventHandler {

	public void removeMapping(IMetadataAssociation association);
}
