// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import org.mule.common.Result;

/** An operation that describes its input and output. */
public interface OperationMetaDataEnabled {
    Result<MetaData> getInputMetaData();

    Result<MetaData> getOutputMetaData(MetaData inputMetadata);
}
