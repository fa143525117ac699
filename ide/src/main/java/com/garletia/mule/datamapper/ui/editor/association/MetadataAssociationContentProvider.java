package com.garletia.mule.datamapper.ui.editor.association;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

/**
 * Lists the associations (mappings) of the data-mapper flow given as input.
 */
public class MetadataAssociationContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof IDataMapperFlow) {
			return ((IDataMapperFlow) inputElement).getMappings().toArray();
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
