// Stand-in for the runtime host's data type: called members only.
package org.mule.runtime.api.metadata;

public final class DataType {

  public static final DataType STRING = new DataType(String.class, MediaType.ANY);
  public static final DataType JSON_STRING = new DataType(String.class, MediaType.APPLICATION_JSON);
  public static final DataType TEXT_STRING = new DataType(String.class, MediaType.TEXT);
  public static final DataType INPUT_STREAM = new DataType(java.io.InputStream.class, MediaType.BINARY);
  public static final DataType OBJECT = new DataType(Object.class, MediaType.ANY);

  private final Class<?> type;
  private final MediaType mediaType;

  private DataType(Class<?> type, MediaType mediaType) {
    this.type = type;
    this.mediaType = mediaType;
  }

  public static DataType fromType(Class<?> type) {
    return new DataType(type, MediaType.ANY);
  }

  public static DataType create(Class<?> type, MediaType mediaType) {
    return new DataType(type, mediaType);
  }

  public Class<?> getType() {
    return type;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  @Override
  public String toString() {
    return type.getName() + "[" + mediaType + "]";
  }
}
