/*
 * Moves the first selected element of a shared element list one position down and refreshes the
 * tree; other selected elements are ignored. The list is the one the presenter owns, so the change
 * is seen there.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class TreeMetadataSingleMoveDownAction implements IActionHandler {

	private TreeViewer treeViewer;
	private List<TreeMetadataElement> elements;

	public TreeMetadataSingleMoveDownAction(TreeViewer treeViewer, List<TreeMetadataElement> list) {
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
		// If the element is not in the list, the index is -1 and nothing is moved.
		int elementIndex = getElements().indexOf(element);

		// The last element cannot move down; for example, with four elements, index 1 is removed
		// and reinserted at index 2, while index 3 stays put.
		if (elementIndex >= 0 && elementIndex < getElements().size()-1) {
			getElements().remove(element);
			getElements().add(elementIndex+1, element);
		}

		// The refresh happens even when nothing moved.
		treeViewer.refresh();
	}
	
	public void setElements(List<TreeMetadataElement> elements) {
		this.elements = elements;
	}
	
	public List<TreeMetadataElement> getElements() {
		return elements;
	}
}
