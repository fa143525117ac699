/*
 * A metadata-reload command for flat metadata. It overrides only the step that carries identifiers
 * from the old metadata over to the new metadata. Only the first element of each list is handled:
 * the new element takes over the old element's id, and that id is recorded in equivalents as
 * pointing to the new element.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataAccesorSelector;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import java.util.List;

import org.mule.tooling.utils.eventbus.EventBus;

public class ReloadFlatMetadataCommand extends ReloadMetadataCommand {

	public ReloadFlatMetadataCommand(List<GraphMetadata> newMetadata, IDataMapperFlow mappingFlow, IMetadataAccesorSelector accessorSelector, EventBus bus) {
		super(newMetadata, mappingFlow, accessorSelector, bus);
	}

	@Override
	protected void changeIdReferences() {
		// Both oldMetadata and newMetadata must hold at least one element; otherwise get(0) throws
		// IndexOutOfBoundsException. Any elements after the first are ignored.
		GraphMetadata oldMetadataElement = oldMetadata.get(0);
		GraphMetadata newMetadataElement = newMetadata.get(0);
		String oldMetadataId = oldMetadataElement.getId();
		// For example, if the old id is "m1", the new element's id becomes "m1" and equivalents
		// maps "m1" to the new element.
		newMetadataElement.setId(oldMetadataId);
		equivalents.put(oldMetadataId, newMetadataElement);
	}
	
}
