/*
 * Event that reports that an IMetadataAssociation became selected or unselected. Both cases share
 * the type ON_ASSOCIATION_SELECTION_CHANGED, and dispatch chooses the listener method from the
 * boolean given at construction.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class MetadataAssociationSelectedEvent implements IEvent<IAssociationSelectionListener> {

	private IMetadataAssociation association;
	/**
	 * Set once in the constructor, unlike the association, which setAssociation can replace after
	 * construction.
	 */
	private final boolean selected;

	public MetadataAssociationSelectedEvent(IMetadataAssociation association, boolean selected) {
		this.association = association;
		this.selected = selected;
	}

	@Override
	public EventType<IAssociationSelectionListener> getAssociatedType() {
		return DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED;
	}

	public IMetadataAssociation getAssociation() {
		return association;
	}

	public void setAssociation(IMetadataAssociation association) {
		this.association = association;
	}

	@Override
	public void dispatch(IAssociationSelectionListener handler) {
		// True calls onAssociationSelected and false calls onAssociationUnselected. Both pass the
		// association current at dispatch time, including one set through setAssociation.
		if (selected)
			handler.onAssociationSelected(getAssociation());
		else
			handler.onAssociationUnselected(getAssociation());
	}
}
