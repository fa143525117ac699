package com.garletia.mule.datamapper.ui.editor.lookup;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;

/**
 * Lists the fields of the lookup table given as input.
 */
public class SimpleLookupContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// Any input other than a simple lookup table, null included, gives an empty array, so the
		// viewer shows no rows.
		if (inputElement instanceof ISimpleLookupTable) {
			return ((ISimpleLookupTable) inputElement).getFields().toArray();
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
