/*
 * Handler contract for ON_MAPPING_CODE_CHANGED; onMappingCodeModified receives the
 * IMetadataAssociation whose code changed.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IMappingCodeChangedListener extends IEventHandler {
	public void onMappingCodeModified(IMetadataAssociation association);
}
