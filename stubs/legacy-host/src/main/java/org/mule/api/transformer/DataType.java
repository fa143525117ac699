// Stand-in for the older-generation host's org.mule.api.transformer.DataType: called members only.
package org.mule.api.transformer;

public class DataType<T> {
    private final Class<T> type;
    private final String mimeType;

    public DataType(Class<T> type, String mimeType) {
        this.type = type;
        this.mimeType = mimeType;
    }

    public Class<T> getType() { return type; }

    public String getMimeType() { return mimeType; }

    public boolean isCompatibleWith(Object value) { return value == null || type.isInstance(value); }

    /** True when a value of the given type can be used where this type is expected. */
    public boolean isCompatibleWith(DataType<?> dataType) { return type.isAssignableFrom(dataType.getType()); }
}
