// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

public class DefaultMetaData implements MetaData {
    private final MetaDataModel payload;

    public DefaultMetaData(MetaDataModel payload) { this.payload = payload; }

    public MetaDataModel getPayload() { return payload; }
}
