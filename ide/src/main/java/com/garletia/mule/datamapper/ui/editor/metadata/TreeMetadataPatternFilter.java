/*
 * Extends the text filter of a filtered tree so that structural nodes stay visible whatever is
 * typed. A leaf passes when the text matches it; otherwise it still passes if it is an argument,
 * accessor, association, rule or lookup table node.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

public class TreeMetadataPatternFilter extends PatternFilter {

	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		return super.isLeafMatch(viewer, element) ? 
				true : isElementVisible((TreeNode) element);
	}

	protected boolean isElementVisible(TreeNode treeNode) {
		Object value = treeNode.getValue();
		if (value instanceof GraphMetadata) {
			// Graph metadata passes only when the utility treats it as a root node; other graph
			// metadata must match the text.
			return TreeMetadataUtils.isRootNode((GraphMetadata) value);
		} else if (value instanceof InputArgument || 
				value instanceof IInputArgumentsAccessor ||
				value instanceof IMetadataAssociation ||
				value instanceof IMetadataRule ||
				value instanceof LookupTableFieldDecorator ||
				value instanceof LookupTablesAccessor) {
			return true;
		} else {
			return false;
		}
	}
}
