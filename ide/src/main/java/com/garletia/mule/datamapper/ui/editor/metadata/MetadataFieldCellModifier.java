/*
 * Connects the metadata table's cell editors to FieldMetadata: getValue supplies an editor's
 * starting value for a row, and modify writes the edited value back, then notifies the listener so
 * the row is redrawn. Any property other than MetadataEditor's name key is treated as the type
 * column.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class MetadataFieldCellModifier implements ICellModifier {

    private IMetadataFieldListener listener;

    public MetadataFieldCellModifier(IMetadataFieldListener metadataListener) {
        setListener(metadataListener);
    }

    public boolean canModify(Object element, String property) {
            return true;
    }

    public Object getValue(Object element, String property) {
        FieldMetadata entry = (FieldMetadata) element;
        if (property.equals(MetadataEditor.KEY_NAME_COLUMN)) {
            return entry.getName().toString();
        }
        // The combo editor works with indexes, so the type is returned as its position among the
        // SimpleMetadataFieldType values.
        return SimpleMetadataFieldType.indexOf(MetadataFieldTypeFactory.createMetadataFieldType(entry));
    }

    public void modify(Object element, String property, Object value) {
        // JFace passes the table item here, not the field as in getValue, so the field is read
        // from the item's data.
        TableItem item = ((TableItem) element);
        FieldMetadata entry = (FieldMetadata) item.getData();

        if (property.equals(MetadataEditor.KEY_NAME_COLUMN)) {
            entry.setName(new ExString(String.valueOf(value)));
        } else {
            // Maps the combo index back to a type and stores its label; index 0, for example,
            // stores the label of the first value.
            String label = SimpleMetadataFieldType.values()[(Integer) value].getLabel();
            entry.setType(new ExString(label));
        }
        if (getListener() != null) {
            getListener().metadataFieldModified(entry);
        }
    }

    public void setListener(IMetadataFieldListener listener) {
        this.listener = listener;
    }

    public IMetadataFieldListener getListener() {
        return listener;
    }
}
