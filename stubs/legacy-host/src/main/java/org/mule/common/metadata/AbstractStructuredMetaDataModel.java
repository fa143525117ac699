// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import java.util.List;

import org.mule.common.metadata.datatype.DataType;

public abstract class AbstractStructuredMetaDataModel extends AbstractMetaDataModel {
    private final List<MetaDataField> fields;

    protected AbstractStructuredMetaDataModel(DataType dataType, List<MetaDataField> fields) {
        super(dataType);
        this.fields = fields;
    }

    public List<MetaDataField> getFields() { return fields; }
}
