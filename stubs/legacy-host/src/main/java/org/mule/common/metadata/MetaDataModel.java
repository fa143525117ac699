// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

public interface MetaDataModel {
    DataType getDataType();

    void accept(MetaDataModelVisitor visitor);

    boolean addProperty(MetaDataModelProperty property);

    boolean hasProperty(Class<? extends MetaDataModelProperty> type);

    <T extends MetaDataModelProperty> T getProperty(Class<T> type);
}
