/*
 * Collapses every node of the tree viewer supplied by the provider and uses the workbench's shared
 * collapse-all icon.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.garletia.mule.datamapper.ui.editor.association.ITreeViewerProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CollapseNodesAction extends Action {

	private ITreeViewerProvider treeViewerProvider;

	public CollapseNodesAction(ITreeViewerProvider treeViewerProvider) {
		this.treeViewerProvider = treeViewerProvider;
		this.setToolTipText("Collapse All");
		this.setText("Collapse All");
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_COLLAPSEALL));
	}

	public void run() 
	{
		// The viewer is fetched on each run, so the provider must return a viewer by the time the
		// action is triggered.
		this.treeViewerProvider.getTreeViewer().collapseAll();
	}
	
	

}
