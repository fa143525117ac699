/*
 * Tree node that carries an optional XPath beside its value, which the label provider uses to name
 * nodes; equality and hashing depend only on the value, so two nodes holding equal values count as
 * equal wherever they sit in the tree.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

import org.eclipse.jface.viewers.TreeNode;

/**
 * 
 * Metadata tree node.
 *
 */
public class MetadataTreeNode extends TreeNode {

	private XPath xpath;

	public MetadataTreeNode(Object value) {
		super(value);
		
	}

	/**
	 * @return the xpath
	 */
	public XPath getXpath() {
		return xpath;
	}

	/**
	 * @param xpath
	 *            the xpath to set
	 */
	public void setXpath(XPath xpath) {
		this.xpath = xpath;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.TreeNode#getParent()
	 */
	@Override
	public MetadataTreeNode getParent() {
		// Assumes every parent set on this node is a MetadataTreeNode; any other TreeNode parent
		// throws ClassCastException here.
		return (MetadataTreeNode) super.getParent();
	}
	
	/*(non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Matches equals, which also compares values only; a node with a null value throws
		// NullPointerException in both.
		int result = getValue().hashCode();
		return result;
	}

	/*(non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof MetadataTreeNode)) return false;
		if (!super.getValue().equals(((MetadataTreeNode)obj).getValue())) return false;

		return true;
	}

}
