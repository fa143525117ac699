// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

/** The model of a value of a simple data type. */
public class DefaultSimpleMetaDataModel extends AbstractMetaDataModel {
    public DefaultSimpleMetaDataModel(DataType dataType) { super(dataType); }

    /**
     * Unlike the host, where accept hands the model to the visitor, this stub visits nothing.
     */
    public void accept(MetaDataModelVisitor visitor) { }
}
