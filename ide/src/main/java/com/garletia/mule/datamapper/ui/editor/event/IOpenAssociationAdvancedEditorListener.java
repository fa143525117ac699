/*
 * Handler contract for ON_OPEN_ASSOCIATION_EDITOR; onOpenAdvancedEditor receives the
 * IMetadataAssociation to open in the advanced editor.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IOpenAssociationAdvancedEditorListener extends IEventHandler {
	public void onOpenAdvancedEditor(IMetadataAssociation metadataAssociation);
}
