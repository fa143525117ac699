package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;

import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label for the table viewer
 */
public class LookupsListLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Returns <code>null</code>, as the <code>ILookupTable</code> has no image
	 * associated.
	 * 
	 * @param element
	 * @param columnIndex
	 * @return <code>null</code>
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Returns the appropriate label for the lookup table
	 * 
	 * @param element
	 * @param columnIndex
	 * @return String label
	 */
	public String getColumnText(Object element, int columnIndex) {
		// Column order matches LookupsListEditor: name, id, type, keys. Any other index yields an
		// empty string.
		String result = "";
		ILookupTable lookup = (ILookupTable) element;

		switch (columnIndex) {
		case 0: // Name
			result = lookup.getName();
			break;
		case 1:
			result = lookup.getId();
			break;
		case 2:
			result = lookup.getType().name();
			break;
		case 3:
			// Only simple lookup tables have key fields; other lookup types leave the keys column
			// empty.
			if (lookup instanceof ISimpleLookupTable) {
				List<ILookupField> keys = ((ISimpleLookupTable) lookup).getKeys();
				for (ILookupField fieldMetadata : keys) {
					// Key names are joined with "|", for example keys a and b give "a|b"; no keys
					// give "".
					if (result.isEmpty()) {
						result = fieldMetadata.getName();
					} else {
						result = result + "|" + fieldMetadata.getName();
					}
				}
			}
			break;
		}
		return result;
	}

}
