// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.builder;

import org.mule.common.metadata.AbstractMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.MetaDataModelVisitor;
import org.mule.common.metadata.datatype.DataType;

public class DefaultMetaDataBuilder {
    public MetaDataBuilder<MetaDataModel> createPojo(final Class<?> type) {
        return new MetaDataBuilder<MetaDataModel>() {
            public MetaDataModel build() {
                // Unlike the host's builder, which reads the class's fields, this stub builds a
                // bare POJO model.
                return new AbstractMetaDataModel(DataType.POJO) {
                    public void accept(MetaDataModelVisitor visitor) { }
                    public String toString() { return type.getName(); }
                };
            }
        };
    }
}
