/*
 * Filters a metadata tree so that, when enabled and an association is selected, only the fields
 * and XPath elements belonging to that association's input or output metadata stay visible, along
 * with structural nodes such as arguments, rules and lookup tables. The viewer is captured on the
 * first select call, and after that association selection events and enable toggles refresh it. An
 * element stays visible when it matches itself or when any descendant matches, so ancestors of
 * matching fields are kept.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.actions.IEnabledAware;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class TreeMetadataFilter extends ViewerFilter implements IAssociationSelectionListener, IEnabledAware {

	private IMetadataAssociation mapping;
	private TreeViewer tree;
	/**
	 * Chooses which side of the association is matched: true uses its input metadata, false its
	 * output.
	 */
	private boolean input;
	
	private boolean enabled = false;

	public TreeMetadataFilter(boolean input) {
		this.input = input;
	}

	@Override
	public void onAssociationSelected(IMetadataAssociation mapping) {
		this.mapping = mapping;
		if (tree != null) {
			tree.refresh();
		}

	}

	@Override
	public void onAssociationUnselected(IMetadataAssociation mapping) {
		this.mapping = null;
		if (tree != null) {
			tree.refresh();
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// The viewer is only known once the filter has run; until then selection and enable
		// changes store state without refreshing.
		if (tree == null) {
			tree = (TreeViewer) viewer;
		}
		// When disabled, every node passes.
		if (!isEnabled()) {
			return true;
		}
		TreeNode treeNode = (TreeNode) element;
		return isVisible(treeNode);
	}

	protected boolean isVisible(TreeNode treeNode) {
		// The recursion reaches down to leaves, so a node with a matching descendant is kept even
		// when it would not pass by itself.
		return isElementVisible(treeNode) || isAnyChildrenVisible(treeNode);
	}

	private boolean isAnyChildrenVisible(TreeNode treeNode) {
		TreeNode[] children = treeNode.getChildren();
		if (children == null) {
			return false;
		}
		for (TreeNode child : children) {
			if (isVisible(child)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isElementVisible(TreeNode treeNode) {
		Object value = treeNode.getValue();
		// With no association selected, fields and XPath elements are hidden and only structural
		// node types pass.
		if (mapping != null) {
			if (value instanceof FieldMetadata) {
				return getMetadata().equals(((FieldMetadata) value).getParentMetadata());
			} else if (value instanceof MetadataXPathElement) {
				MetadataXPathElement xpathNode = (MetadataXPathElement) treeNode.getValue();
				if (xpathNode.getParentMetadata().equals(getMetadata())) {
					return true;
				} else {
					return false;
				}
			} else {
				return isNodeElement(value);
			}
		} else {
			return isNodeElement(value);
		}
	}

	protected boolean isNodeElement(Object o) {
		return o instanceof InputArgument || o instanceof OutputArgument ||
				o instanceof IInputArgumentsAccessor ||
				o instanceof IMetadataAssociation ||
				o instanceof IMetadataRule ||
				o instanceof LookupTableFieldDecorator ||
				o instanceof LookupTablesAccessor ||
				o instanceof GraphMetadata ||
				o instanceof IOutputArgumentsAccessor;
	}

	protected GraphMetadata getMetadata() {
		// Needs a selected association; the callers here check mapping first.
		return input ? mapping.getInput() : mapping.getOutput();
	}

	@Override
	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
		if (tree != null) {
			tree.refresh();
			if (mapping != null) {
				// After the refresh, expands three levels from a node built for the selected
				// side's metadata so the matching fields are shown open.
				tree.expandToLevel(MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForMetadata(getMetadata()), 3);
			}
		}

	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public IMetadataAssociation getMapping() {
		return mapping;
	}

	public void setMapping(IMetadataAssociation mapping) {
		// Unlike the selection callbacks, this does not refresh the viewer.
		this.mapping = mapping;
	}
}
