// Stand-in for the older-generation host's org.mule.transformer.types.DataTypeFactory: called members only.
package org.mule.transformer.types;

import org.mule.api.transformer.DataType;

public class DataTypeFactory {
    public static <T> DataType<T> create(final Class<T> type) {
        return new DataType<T>() {
            public Class<?> getType() { return type; }
            public boolean isCompatibleWith(DataType dataType) { return type.isAssignableFrom(dataType.getType()); }
            public String toString() { return type.getName(); }
        };
    }
    public static DataType<?> createFromObject(Object value) {
        Class<?> type = value == null ? Object.class : value.getClass();
        return create(type);
    }
}
