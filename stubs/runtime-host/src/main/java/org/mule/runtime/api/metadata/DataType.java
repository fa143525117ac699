// Stand-in for the runtime host type org.mule.runtime.api.metadata.DataType: called members only.
package org.mule.runtime.api.metadata;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import org.mule.runtime.api.streaming.CursorProvider;
public interface DataType extends Serializable {
  DataType OBJECT = new SimpleDataType(Object.class, MediaType.ANY);
  DataType STRING = new SimpleDataType(String.class, MediaType.ANY);
  DataType JSON_STRING = new SimpleDataType(String.class, MediaType.APPLICATION_JSON);
  DataType BOOLEAN = new SimpleDataType(Boolean.class, MediaType.ANY);
  Class<?> getType();
  MediaType getMediaType();
  /** Streams and cursor providers can be read once or must be handled as streams. */
  default boolean isStreamType() {
    return InputStream.class.isAssignableFrom(getType()) || CursorProvider.class.isAssignableFrom(getType())
        || Iterator.class.isAssignableFrom(getType());
  }
  static DataType fromType(Class<?> type) { return new SimpleDataType(type, MediaType.ANY); }
  /** The data type of an expression function value. */
  static DataType fromFunction(org.mule.runtime.api.el.ExpressionFunction function) {
    return new SimpleDataType(org.mule.runtime.api.el.ExpressionFunction.class, MediaType.ANY);
  }
  static DataType fromObject(Object value) { return value == null ? OBJECT : fromType(value.getClass()); }
  static Builder builder() { return new Builder(OBJECT); }
  static Builder builder(DataType template) { return new Builder(template); }
  final class Builder {
    private Class<?> type;
    private MediaType mediaType;
    private Builder(DataType template) { this.type = template.getType(); this.mediaType = template.getMediaType(); }
    public Builder type(Class<?> type) { this.type = type; return this; }
    public Builder mediaType(MediaType mediaType) { this.mediaType = mediaType; return this; }
    public Builder mediaType(String mediaType) { this.mediaType = MediaType.parse(mediaType); return this; }
    public Builder collectionType(Class<? extends java.util.Collection> collectionType) { this.type = collectionType; return this; }
    public Builder mapType(Class<? extends java.util.Map> mapType) { this.type = mapType; return this; }
    /** Item, key and value types only describe the content; this stand-in keeps the container type. */
    public Builder itemMediaType(MediaType itemMediaType) { return this; }
    public Builder keyType(Class<?> keyType) { return this; }
    public Builder valueType(Class<?> valueType) { return this; }
    public DataType build() { return new SimpleDataType(type, mediaType); }
  }
}
