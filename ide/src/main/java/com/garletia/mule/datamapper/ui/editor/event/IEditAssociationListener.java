/*
 * Handler contract for ON_ASSOCIATION_EDITED; EditAssociationEvent.dispatch calls
 * onMetdataAssociationEdited with the association the event was built with.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IEditAssociationListener extends IEventHandler {

	void onMetdataAssociationEdited(IMetadataAssociation editedAssociation);

}
