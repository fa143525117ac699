/*
 * Wraps a MetaDataModel supplied at construction so it can serve as a metadata data source
 * definition; no setter exists.
 */
package com.garletia.mule.datamapper.ui.graph;

import org.mule.common.metadata.MetaDataModel;

public class MetaDataModelDataSourceDefinition implements IMetadataDataSourceDefinition {

    private MetaDataModel payload;

    public MetaDataModelDataSourceDefinition(MetaDataModel payload) {
	this.payload = payload;
    }

    public MetaDataModel getPayload() {
	return payload;
    }

}
