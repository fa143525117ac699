// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import java.util.List;

import org.mule.common.Capability;
import org.mule.common.Result;

public interface ConnectorMetaDataEnabled extends Capability {
    Result<List<MetaDataKey>> getMetaDataKeys();

    Result<MetaData> getMetaData(MetaDataKey key);
}
