/*
 * Builds a two-level tree for JFace viewers: a root node wrapping the arguments accessor, with one
 * child node per input argument, each child linked back to the root as its parent. An accessor
 * with no arguments yields a root with an empty child array.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeNode;

public class ArgumentTreeNodeBuilder {

	public static TreeNode createArgumentsTreeNode(IInputArgumentsAccessor argumentAccessor) {
		MetadataTreeNode result = new MetadataTreeNode(argumentAccessor);
		List<TreeNode> children = new ArrayList<TreeNode>();
		for (InputArgument argumentElement : argumentAccessor.getArguments()) {
			MetadataTreeNode argumentNode = new MetadataTreeNode(argumentElement);
			argumentNode.setParent(result);
			children.add(argumentNode);
		}
		result.setChildren(children.toArray(new TreeNode[children.size()]));
		return result;
	}

}
