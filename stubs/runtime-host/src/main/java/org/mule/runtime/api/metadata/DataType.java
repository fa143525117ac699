// Stand-in for the runtime host's data type of a typed value.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.util.Objects;

public class DataType implements Serializable {

  public static final DataType OBJECT = new DataType(Object.class, MediaType.ANY);
  public static final DataType STRING = new DataType(String.class, MediaType.ANY);
  public static final DataType BOOLEAN = new DataType(Boolean.class, MediaType.ANY);

  private final Class<?> type;
  private final MediaType mediaType;

  private DataType(Class<?> type, MediaType mediaType) {
    this.type = type;
    this.mediaType = mediaType;
  }

  public static DataType fromType(Class<?> type) {
    return new DataType(type, MediaType.ANY);
  }

  public static DataType fromObject(Object value) {
    return value == null ? OBJECT : fromType(value.getClass());
  }

  public Class<?> getType() { return type; }

  public MediaType getMediaType() { return mediaType; }

  @Override
  public boolean equals(Object o) {
    return o instanceof DataType && type.equals(((DataType) o).type) && mediaType.equals(((DataType) o).mediaType);
  }

  @Override
  public int hashCode() { return Objects.hash(type, mediaType); }

  @Override
  public String toString() { return "SimpleDataType{type=" + type.getName() + ", mimeType='" + mediaType + "'}"; }
}
