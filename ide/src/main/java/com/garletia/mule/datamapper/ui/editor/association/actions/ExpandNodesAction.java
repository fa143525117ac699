/*
 * Expands every node of the tree viewer supplied by the provider, using a bundled expand-all icon.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.garletia.mule.datamapper.ui.editor.association.ITreeViewerProvider;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.action.Action;

public class ExpandNodesAction extends Action {

	private ITreeViewerProvider treeViewerProvider;

	public ExpandNodesAction(ITreeViewerProvider treeViewerProvider) {
		this.treeViewerProvider = treeViewerProvider;
		this.setToolTipText("Expand All");
		this.setText("Expand All");
		this.setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/expand-all.gif"));
	}

	public void run() 
	{
		// The viewer is fetched on each run, so the provider must have one by the time the action
		// fires.
		this.treeViewerProvider.getTreeViewer().expandAll();
	}
	
	

}
