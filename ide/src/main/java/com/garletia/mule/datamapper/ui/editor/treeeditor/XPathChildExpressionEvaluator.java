/*
 * Moves one step down a MetadataTreeNode tree. It returns the first direct child whose XPath's
 * last element name exactly equals the expression. Otherwise it returns the node passed in, so a
 * failed match shows up as no movement.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

import org.eclipse.jface.viewers.TreeNode;

public class XPathChildExpressionEvaluator implements IXPathExpressionEvaluator
{

	@Override
	public MetadataTreeNode evaluateExpression(MetadataTreeNode currentNode, String expression)
	{
		MetadataTreeNode result = currentNode;
		TreeNode[] children = currentNode.getChildren();
		if (children == null)
		{
			return result;
		}
		for (TreeNode treeNode : children)
		{
			// Every child must be a MetadataTreeNode; any other TreeNode type throws
			// ClassCastException.
			MetadataTreeNode typedNode = (MetadataTreeNode) treeNode;
			XPath xpath = typedNode.getXpath();
			if (xpath.getLastPathElementName().equals(expression))
			{
				return typedNode;
			}
		}
		return result;
	}
}
