// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata.datatype;

/** The data type of a Java class: collections are lists, other classes plain objects. */
public class DataTypeFactory {
    private static final DataTypeFactory INSTANCE = new DataTypeFactory();

    public static DataTypeFactory getInstance() { return INSTANCE; }

    public DataType getDataType(Class<?> clazz) {
        // Unlike this stub, the host gives strings, numbers and dates their own data types.
        return java.util.Collection.class.isAssignableFrom(clazz) ? DataType.LIST : DataType.POJO;
    }
}
