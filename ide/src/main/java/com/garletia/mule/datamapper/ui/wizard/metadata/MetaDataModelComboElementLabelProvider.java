/*
 * Shows each combo entry by its label, with no image. getText casts its argument, so every element
 * given to it must be a MetaDataModelComboElement.
 */
package com.garletia.mule.datamapper.ui.wizard.metadata;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

public class MetaDataModelComboElementLabelProvider extends BaseLabelProvider implements ILabelProvider {

	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public String getText(Object element) {
		MetaDataModelComboElement comboElement = (MetaDataModelComboElement) element;
		return comboElement.getLabel();
	}
}
