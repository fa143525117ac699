/*
 * Carries one edited IMetadataAssociation over the event bus under ON_ASSOCIATION_EDITED and hands
 * it to each IEditAssociationListener through dispatch.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class EditAssociationEvent implements IEvent<IEditAssociationListener> {
	
	/**
	 * Set only by the constructor and forwarded unchanged. Null is not checked, so a handler gets
	 * null if the event was built with null.
	 */
	private IMetadataAssociation editedAssociation;

	public EditAssociationEvent(IMetadataAssociation editedAssociation) {
		this.editedAssociation = editedAssociation;
	}

	public EventType<IEditAssociationListener> getAssociatedType() {
		return DataMapperEventTypes.ON_ASSOCIATION_EDITED;
	}

	@Override
	public void dispatch(IEditAssociationListener handler) {
		handler.onMetdataAssociationEdited(this.editedAssociation);
	}

}
