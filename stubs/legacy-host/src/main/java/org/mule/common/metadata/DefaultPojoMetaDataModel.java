// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

/** The model of a Java class's objects. */
public class DefaultPojoMetaDataModel extends AbstractMetaDataModel {
    private final Class<?> clazz;

    public DefaultPojoMetaDataModel(Class<?> clazz) {
        super(DataType.POJO);
        this.clazz = clazz;
    }

    public String getClassName() { return clazz.getName(); }

    /**
     * Unlike the host, where accept hands the model to the visitor, this stub visits nothing.
     */
    public void accept(MetaDataModelVisitor visitor) { }
}
