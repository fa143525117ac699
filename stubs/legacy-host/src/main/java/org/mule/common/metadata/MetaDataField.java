// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import java.util.ArrayList;
import java.util.List;

public class MetaDataField {
    private final String name;
    private final MetaDataModel metaDataModel;
    private final List<Object> properties = new ArrayList<>();

    public MetaDataField(String name, MetaDataModel metaDataModel) {
        this.name = name;
        this.metaDataModel = metaDataModel;
    }

    public String getName() { return name; }
    public MetaDataModel getMetaDataModel() { return metaDataModel; }
    public boolean addProperty(Object property) { return properties.add(property); }
    public List<Object> getProperties() { return properties; }
}
