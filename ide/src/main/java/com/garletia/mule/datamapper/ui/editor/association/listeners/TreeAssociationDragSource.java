package com.garletia.mule.datamapper.ui.editor.association.listeners;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

import com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer;

/**
 * Drags the element selected in the input tree: the selection travels as the local selection
 * transfer, to be dropped on an output field.
 */
public class TreeAssociationDragSource implements DragSourceListener {

	private final ResourceTreeViewer viewer;

	public TreeAssociationDragSource(ResourceTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		event.doit = !selection.isEmpty();
		if (event.doit) {
			LocalSelectionTransfer.getTransfer().setSelection(selection);
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = LocalSelectionTransfer.getTransfer().getSelection();
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		LocalSelectionTransfer.getTransfer().setSelection(null);
	}
}
