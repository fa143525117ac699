/*
 * Declares a presenter that holds and exposes the root element of a tree metadata editor.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;

public interface TreeMetadataEditorPresenter<T extends DefaultTreeMetadataEditor> {
	public void setRoot(TreeMetadataElement element);
	public TreeMetadataElement getRoot();
}
