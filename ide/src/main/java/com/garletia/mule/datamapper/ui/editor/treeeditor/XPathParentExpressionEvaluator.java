/*
 * Evaluates a '..' step by returning the current node's parent, ignoring the expression text.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;

public class XPathParentExpressionEvaluator implements IXPathExpressionEvaluator {
	
	@Override
	public MetadataTreeNode evaluateExpression(MetadataTreeNode currentNode, String expression) {
		return currentNode.getParent();
	}

}
