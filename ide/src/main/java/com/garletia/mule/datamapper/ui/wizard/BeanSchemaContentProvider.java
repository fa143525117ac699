/*
 * Feeds a JFace tree viewer from a bean schema. getElements turns a SchemaWrapper input into a
 * one-element array holding its root SchemaObject. getChildren, getParent and hasChildren walk the
 * hierarchy through each SchemaObject's own links. For anything else, getElements, getChildren and
 * getParent return null and hasChildren returns false.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BeanSchemaContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof SchemaObject) {
			SchemaObject schemaObject = (SchemaObject) parentElement;
			return schemaObject.getChildren();
		} else {
			return null;
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof BeanIntrospectorEditor.SchemaWrapper) {
			return new SchemaObject[] { ((BeanIntrospectorEditor.SchemaWrapper) inputElement)
					.getRootElement() };
		} else {
			return null;
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof SchemaObject) {
			SchemaObject schemaObject = (SchemaObject) element;
			return schemaObject.getParent();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof SchemaObject) {
			SchemaObject schemaObject = (SchemaObject) element;
			return schemaObject.hasChildren();
		} else {
			return false;
		}
	}
}
