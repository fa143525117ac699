package com.garletia.mule.datamapper.ui.preview.bean;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels a bean preview node "name : value" for simple values and "name" for beans, maps and
 * collections.
 */
public class JavaBeanLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof JavaBeanNamedObject) {
			JavaBeanNamedObject named = (JavaBeanNamedObject) element;
			Object value = named.getValue();
			// A null value is shown as "name : null", a leaf, just as the content provider treats
			// it.
			if (value == null || JavaBeanContentProvider.isSimple(value)) {
				return named.getName() + " : " + value;
			}
			return named.getName();
		}
		return super.getText(element);
	}
}
