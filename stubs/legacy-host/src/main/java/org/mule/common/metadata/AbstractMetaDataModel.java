// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.common.metadata.datatype.DataType;

public abstract class AbstractMetaDataModel implements MetaDataModel {
    private final DataType dataType;
    private final Map<Class<?>, MetaDataModelProperty> properties = new LinkedHashMap<>();

    protected AbstractMetaDataModel(DataType dataType) { this.dataType = dataType; }

    public DataType getDataType() { return dataType; }

    public boolean addProperty(MetaDataModelProperty property) { return properties.put(property.getClass(), property) == null; }

    public boolean hasProperty(Class<? extends MetaDataModelProperty> type) { return properties.containsKey(type); }

    public <T extends MetaDataModelProperty> T getProperty(Class<T> type) { return type.cast(properties.get(type)); }
}
