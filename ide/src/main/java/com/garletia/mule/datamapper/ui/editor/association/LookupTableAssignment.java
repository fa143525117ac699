/*
 * Assignment whose source is a lookup table field decorator and whose target is a field stored
 * through the base class; MappingArrowContentProvider builds one for each lookup usage it
 * resolves.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;

public class LookupTableAssignment extends AbstractAssignment {
    private LookupTableFieldDecorator source;

    public LookupTableAssignment(LookupTableFieldDecorator source, FieldMetadata targetField) {
        super();
        setSource(source);
        setTarget(targetField);
    }

    public void setSource(LookupTableFieldDecorator source) {
        this.source = source;
    }

    public LookupTableFieldDecorator getSource() {
        return source;
    }
}
