// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.property;

import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModelProperty;

public class StructureIdentifierMetaDataModelProperty implements MetaDataModelProperty {
    private final MetaDataKey key;
    private final boolean dynamic;
    private final boolean generated;

    public StructureIdentifierMetaDataModelProperty(MetaDataKey key, boolean dynamic, boolean generated) {
        this.key = key;
        this.dynamic = dynamic;
        this.generated = generated;
    }

    public MetaDataKey getKey() { return key; }
}
