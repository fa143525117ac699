// Stand-in for the runtime host type org.mule.runtime.api.metadata.SimpleDataType: called members only.
package org.mule.runtime.api.metadata;

import java.util.Objects;
class SimpleDataType implements DataType {
  private final Class<?> type;
  private final MediaType mediaType;
  SimpleDataType(Class<?> type, MediaType mediaType) { this.type = type; this.mediaType = mediaType; }
  @Override public Class<?> getType() { return type; }
  @Override public MediaType getMediaType() { return mediaType; }
  @Override public boolean equals(Object o) {
    return o instanceof DataType && Objects.equals(type, ((DataType) o).getType())
        && Objects.equals(mediaType, ((DataType) o).getMediaType());
  }
  @Override public int hashCode() { return Objects.hash(type, mediaType); }
  @Override public String toString() { return "SimpleDataType{type=" + type.getName() + ", mimeType='" + mediaType + "'}"; }
}
