// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

public interface MetaData {
    MetaDataModel getPayload();
}
