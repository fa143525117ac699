/*
 * Holds a flat file's field tree and a count of skipped rows; addField builds a child with the
 * current root passed to its constructor and appends it to that root's children.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service;

import com.tordarel.gui.model.FieldMetadata;

public class FlatFileMetadata {

    /**
     * Created eagerly so addField works before any root has been set.
     */
    private FieldMetadata metadataRoot = new FieldMetadata(null, null);
    private int rowsSkipped;

    public FieldMetadata getMetadataRoot() {
        return metadataRoot;
    }

    /**
     * Fields added before a replacement stay on the old root; only later addField calls use the
     * new one.
     */
    public void setMetadataRoot(FieldMetadata metadataRoot) {
        this.metadataRoot = metadataRoot;
    }

    public int getRowsSkipped() {
        return rowsSkipped;
    }

    public void setRowsSkipped(int rowsSkipped) {
        this.rowsSkipped = rowsSkipped;
    }

    public FieldMetadata addField() {
        FieldMetadata field = new FieldMetadata(null, metadataRoot);
        metadataRoot.getChildFields().add(field);
        return field;
    }

}
