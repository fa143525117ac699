package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;

/**
 * Steps through a metadata tree one XPath fragment at a time.
 */
public interface IXPathExpressionEvaluator
{

	/**
	 * will evaluate the XPath expression and will return the new context node
	 * if it was evaluated
	 * 
	 * @param currentNode the context node
	 * @param expressionFragment the expression fragment to evaluate
	 * @return the new context node
	 */
	MetadataTreeNode evaluateExpression(MetadataTreeNode currentNode, String expressionFragment);
}
