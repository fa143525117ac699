package com.garletia.mule.datamapper.ui.editor.association;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Provides access to a tree viewer.
 */
public interface ITreeViewerProvider {

	/**
	 * Returns the tree viewer this provider exposes.
	 */
	TreeViewer getTreeViewer();
	
}
