// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

public class DefaultListMetaDataModel extends AbstractMetaDataModel {
    private final MetaDataModel elementModel;

    public DefaultListMetaDataModel(MetaDataModel elementModel) {
        super(DataType.LIST);
        this.elementModel = elementModel;
    }

    public MetaDataModel getElementModel() { return elementModel; }

    /**
     * Unlike the host, where accept hands the model to the visitor, this stub visits nothing.
     */
    public void accept(MetaDataModelVisitor visitor) { }
}
