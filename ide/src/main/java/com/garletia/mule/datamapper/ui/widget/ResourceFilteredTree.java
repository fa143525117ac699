package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PatternFilter;
import org.mule.tooling.ui.widgets.tree.StudioFilteredTree;

/**
 * Filtered tree whose viewer is a ResourceTreeViewer and which re-expands the whole tree when the
 * filter is cleared.
 */
public class ResourceFilteredTree extends StudioFilteredTree {

	/**
	 * Placeholder text; a filter box showing it counts as empty.
	 */
	private final static String TYPE_FILTER_TEXT = "type filter text";

	/**
	 * Create a new instance of the receiver.  
	 * 
	 * @param parent the parent composite
	 * @param treeStyle the SWT style bits used to create the tree.
	 * @param filter the filter to be used
	 */
	public ResourceFilteredTree(Composite parent, int treeStyle,
			final PatternFilter filter, boolean useNewLook) {
		// The useNewLook argument is accepted but not passed on.
		super(parent,treeStyle,filter);
	}
	
	
 	/**
 	 * BORDER is always added to the requested style.
 	 */
 	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
 		return new ResourceTreeViewer(parent, style | SWT.BORDER);
 	}

	@Override
	protected void updateToolbar(boolean visible) {
		super.updateToolbar(visible);
		//if the filter box is empty make sure everything is expanded
		if (filterText.getText().equals("") || filterText.getText().equals(TYPE_FILTER_TEXT)) {
			this.treeViewer.expandAll();
		}
	}
	
 

}
