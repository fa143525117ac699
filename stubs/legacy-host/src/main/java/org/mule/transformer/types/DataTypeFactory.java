// Stand-in for the older-generation host's org.mule.transformer.types.DataTypeFactory: called members only.
package org.mule.transformer.types;

import java.io.InputStream;

import org.mule.api.transformer.DataType;

public final class DataTypeFactory {
    public static final DataType<String> STRING = create(String.class);
    public static final DataType<String> XML_STRING = create(String.class, "text/xml");
    public static final DataType<byte[]> BYTE_ARRAY = create(byte[].class);
    public static final DataType<InputStream> INPUT_STREAM = create(InputStream.class);

    private DataTypeFactory() { }

    public static <T> DataType<T> create(Class<T> type) { return create(type, "*/*"); }

    public static <T> DataType<T> create(Class<T> type, String mimeType) { return new DataType<T>(type, mimeType); }

    public static DataType<?> createFromObject(Object value) {
        Class<?> type = value == null ? Object.class : value.getClass();
        return create(type);
    }
}
