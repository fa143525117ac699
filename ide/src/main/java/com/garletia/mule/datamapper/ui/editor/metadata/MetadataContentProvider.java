package com.garletia.mule.datamapper.ui.editor.metadata;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.tordarel.gui.model.GraphMetadata;

/**
 * Lists the fields of the record metadata given as input.
 */
public class MetadataContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// Any other input, including null, gives an empty table; the field list is read afresh on
		// each call.
		if (inputElement instanceof GraphMetadata) {
			return ((GraphMetadata) inputElement).getFields().toArray();
		}
		return new Object[0];
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}
}
