package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.graphics.Image;

/**
 * A tree node that shows a label and an optional icon for its value.
 */
public class LabelTreeNode extends TreeNode {

	private final String label;
	private final Image icon;

	public LabelTreeNode(Object value, String label, Image icon) {
		super(value);
		this.label = label;
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public Image getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		// Viewers that fall back to toString show the label rather than the node's value.
		return label;
	}
}
