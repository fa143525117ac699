/*
 * Supplies the input metadata tree of one data mapper flow and finds the tree node that holds a
 * given metadata. getRootNode rebuilds the tree from the flow's input graph metadata on every
 * call, so results follow the current input. searchNode walks each root depth-first and returns
 * the first node whose value equals the metadata, or null.
 */
package com.garletia.mule.datamapper.ui.editor.rule.actions;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeNode;

public final class DataMapperFlowXPahtConentProvider implements IXPathContextProvider {

	private final IDataMapperFlow flow;

	public DataMapperFlowXPahtConentProvider(IDataMapperFlow flow) {
		super();
		this.flow = flow;
	}

	@Override
	public MetadataTreeNode[] getRootNode() {
		List<GraphMetadata> inputMetadata = flow.getInputMetadata().getGraphMetadata();
		// The build reports no progress because it runs with a no-op monitor.
		return new MetadataTreeNodeBuilder().createTreeMetadata(inputMetadata, new NullProgressMonitor());
	}
	

	@Override
	public MetadataTreeNode searchNode(GraphMetadata metadata) {
		MetadataTreeNode[] rootNode = getRootNode();
		for (MetadataTreeNode metadataTreeNode : rootNode) {
			MetadataTreeNode searchNode = searchNode(metadata, metadataTreeNode);
			if (searchNode!=null){
				return searchNode;
			}
		}
		return null;
	}
	
	protected MetadataTreeNode searchNode(GraphMetadata metadata, MetadataTreeNode metadataTreeNode){
		// Matching uses equals on the node value, and nodes are checked in pre-order, so a parent
		// wins over its children and earlier roots win over later ones.
		if (metadataTreeNode.getValue().equals(metadata)){
			return metadataTreeNode;
		}
		
		TreeNode[] children = metadataTreeNode.getChildren();
		if (children ==null){
			return null;
		}
		
		for (TreeNode treeNode : children) {
			// Children that are not MetadataTreeNode instances are skipped and are not descended
			// into.
			if (treeNode instanceof MetadataTreeNode){
				MetadataTreeNode searchNode = searchNode(metadata, (MetadataTreeNode) treeNode);
				if (searchNode!=null){
					return searchNode;
				}
			}	
		}
		
		return null;
		
	}

}
