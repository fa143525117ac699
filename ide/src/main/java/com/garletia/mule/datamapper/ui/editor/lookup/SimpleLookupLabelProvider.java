/*
 * Labels each lookup field row with its name in column 0 and its type's label in column 1, and
 * draws a checked or cleared checkbox image in column 2 from the field's key flag.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider that represents each {@link ILookupField} as a row in table
 * 
 */
public class SimpleLookupLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		Image result = null;
		ILookupField field = (ILookupField) element;

		switch (columnIndex) {
		// Column 2 has only an image; getColumnText returns null for it, and getColumnImage
		// returns null for every other column.
		case 2: // Key checkbox icon
			if (field.isKey()) {
				result = DataMapperImages.get().getImageByPath("icons/checkboxselected.gif");
			} else {
				result = DataMapperImages.get().getImageByPath("icons/checkboxcleared.gif");
			}
			break;

		}
		return result;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		String result = null;
		ILookupField field = (ILookupField) element;

		switch (columnIndex) {
		case 0: // Name
			result = field.getName();
			break;
		case 1: // Type
			// Uses the type's own label, not the enum name that the lookup list shows for table
			// types.
			result = field.getType().getLabel();
			break;
		}
		return result;
	}
}
