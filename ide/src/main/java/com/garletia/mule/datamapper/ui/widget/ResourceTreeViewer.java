package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * TreeViewer that exposes item lookup by element and reports programmatic expansion to listeners.
 */
public class ResourceTreeViewer extends TreeViewer {

	/**
	 * Create a new instance of the receiver.
	 *
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style
	 */
	public ResourceTreeViewer(Composite parent, int style) {
		super(parent, style);
		 
	}

	/**
	 * Create a new instance of the receiver.
	 *
	 * @param tree
	 *          the wrapped SWT <code>Tree</code>
	 */
	public ResourceTreeViewer(Tree tree) {
		super(tree);
	}


	/**
	 * Returns null when the element has no item or maps to a widget that is not a TreeItem, such
	 * as the Tree itself.
	 */
	public TreeItem findResource(Object resource) {
		Widget treeItem = findItem(resource);
		if (!(treeItem instanceof TreeItem)) {
			return null;
		} else {
			return (TreeItem) treeItem;
		}
	}

	/**
	 * Programmatic expansion does not notify tree listeners by itself; firing the event here keeps
	 * listeners in step with expandAll and similar calls.
	 */
	@Override
	public void expandToLevel(Object elementOrTreePath, int level) {
		super.expandToLevel(elementOrTreePath, level);
		fireTreeExpanded(new TreeExpansionEvent(this, elementOrTreePath));
	}
	
	 
}
