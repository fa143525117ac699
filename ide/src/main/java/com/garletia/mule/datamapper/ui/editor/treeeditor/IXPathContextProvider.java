/*
 * Gives access to the root metadata tree nodes and finds the tree node for a GraphMetadata.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;

public interface IXPathContextProvider
{

	MetadataTreeNode[] getRootNode();

	MetadataTreeNode searchNode(GraphMetadata graphMetadata);
}
