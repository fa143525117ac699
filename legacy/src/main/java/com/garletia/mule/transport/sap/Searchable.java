/*
 * A Mule capability whose implementors return metadata keys for a given type and query string.
 */
package com.garletia.mule.transport.sap;

import java.util.List;

import org.mule.common.Capability;
import org.mule.common.Result;
import org.mule.common.metadata.MetaDataKey;

public interface Searchable extends Capability {

    /**
     * Keys come back inside a Mule Result, not as a bare list.
     */
    public Result<List<MetaDataKey>> search(String type, String queryString);
}
