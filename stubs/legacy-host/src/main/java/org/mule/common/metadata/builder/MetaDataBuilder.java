// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.builder;

import org.mule.common.metadata.MetaDataModel;

public interface MetaDataBuilder<T extends MetaDataModel> {
    T build();
}
