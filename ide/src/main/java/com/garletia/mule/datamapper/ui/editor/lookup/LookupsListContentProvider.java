package com.garletia.mule.datamapper.ui.editor.lookup;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

/**
 * Lists the lookup tables of the data-mapper flow given as input.
 */
public class LookupsListContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// Any input other than a data-mapper flow, null included, gives an empty array, so the
		// viewer shows no rows.
		if (inputElement instanceof IDataMapperFlow) {
			return ((IDataMapperFlow) inputElement).getLookupTables().toArray();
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
