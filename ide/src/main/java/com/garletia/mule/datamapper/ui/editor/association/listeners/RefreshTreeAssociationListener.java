package com.garletia.mule.datamapper.ui.editor.association.listeners;

import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer;

/**
 * Refreshes a metadata tree when the selected association changes, so its labels show the
 * assignments of the new selection.
 */
public class RefreshTreeAssociationListener implements IAssociationSelectionListener {

	private final ResourceTreeViewer viewer;

	public RefreshTreeAssociationListener(ResourceTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onAssociationSelected(IMetadataAssociation metadataAssociation) {
		refresh();
	}

	@Override
	public void onAssociationUnselected(IMetadataAssociation metadataAssociation) {
		refresh();
	}

	private void refresh() {
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}
}
