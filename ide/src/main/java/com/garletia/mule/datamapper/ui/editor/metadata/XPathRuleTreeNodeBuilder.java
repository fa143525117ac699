/*
 * Builds a two-level JFace tree for a metadata association. The root wraps the association and
 * holds one child per rule from getRules, in that order, and each child points back to the root as
 * its parent.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeNode;

public class XPathRuleTreeNodeBuilder {
		
	public static TreeNode createRulesTreeNode(IMetadataAssociation association) {
		MetadataTreeNode result = new MetadataTreeNode(association);
		List<TreeNode> children = new ArrayList<TreeNode>();
		for (IMetadataRule ruleElement : association.getRules()) { 
			MetadataTreeNode argumentNode = new MetadataTreeNode(ruleElement);
			argumentNode.setParent(result);
			children.add(argumentNode);
		}
		// An association without rules yields a root with an empty children array.
		result.setChildren(children.toArray(new TreeNode[children.size()]));
		return result;
	}
}
