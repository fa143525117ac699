/*
 * Handler contract for ON_ASSOCIATION_SELECTION_CHANGED, with separate callbacks that tell
 * implementers whether the given association gained or lost selection.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAssociationSelectionListener extends IEventHandler {
	public void onAssociationSelected(IMetadataAssociation metadataAssociation);
	public void onAssociationUnselected(IMetadataAssociation metadataAssociation);
}
