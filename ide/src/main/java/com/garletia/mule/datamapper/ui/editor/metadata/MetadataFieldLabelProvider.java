/*
 * Supplies the table's text: column 0 shows the field name and column 1 the label of the type
 * derived from the field; no column shows an image.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class MetadataFieldLabelProvider extends LabelProvider implements ITableLabelProvider {
    /*
     * Columns show no images.
     */
    public Image getColumnImage(Object element, int columnIndex) {

        return null;
    }

    public String getColumnText(Object element, int columnIndex) {

        // Any column index other than 0 or 1 falls through the switch and shows this empty string.
        String result = "";
        FieldMetadata field = (FieldMetadata) element;

        switch (columnIndex) {
        case 0: 
            result = field.getName().toString();
            break;
        case 1:
            result = MetadataFieldTypeFactory.createMetadataFieldType(field).getLabel();
            break;
        }
        return result;
    }
}
