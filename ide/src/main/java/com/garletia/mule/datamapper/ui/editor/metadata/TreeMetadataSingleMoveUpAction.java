/*
 * Moves the first selected element of a shared element list one position up, then refreshes the
 * tree; other selected elements are ignored.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class TreeMetadataSingleMoveUpAction implements IActionHandler {

	private TreeViewer treeViewer;
	private List<TreeMetadataElement> elements;
	
	public TreeMetadataSingleMoveUpAction (TreeViewer treeViewer, List<TreeMetadataElement> list) {
		this.treeViewer = treeViewer;
		elements = list;
	}

	@Override
	public void onActionPerform() {
		ISelection selection = treeViewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		StructuredSelection treeSelection = (StructuredSelection) selection;
		TreeMetadataElement element = (TreeMetadataElement) treeSelection.getFirstElement();
		int elementIndex = getElements().indexOf(element);

		// Index 0 cannot move up and -1 means the element is not in the list; for example, index 2
		// is removed and reinserted at index 1.
		if (elementIndex > 0) {
			getElements().remove(element);
			getElements().add(elementIndex-1, element);
		}

		treeViewer.refresh();
	}
	
	public List<TreeMetadataElement> getElements() {
		return elements;
	}
}
