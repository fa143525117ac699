// Stand-in for the runtime host type org.mule.runtime.core.internal.message.DefaultMessageBuilder: called members only.
package org.mule.runtime.core.internal.message;

import java.util.Objects;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
public class DefaultMessageBuilder implements InternalMessage.Builder, Message.CollectionBuilder {
  private static final TypedValue<Object> NULL = new TypedValue<>(null, DataType.OBJECT);
  private TypedValue<?> payload = NULL;
  private TypedValue<?> attributes = NULL;
  public DefaultMessageBuilder() {}
  public DefaultMessageBuilder(Message message) {
    this.payload = message.getPayload();
    this.attributes = message.getAttributes();
  }
  @Override public DefaultMessageBuilder value(Object value) {
    this.payload = new TypedValue<>(value, DataType.builder(DataType.fromObject(value)).mediaType(payload.getDataType().getMediaType()).build());
    return this;
  }
  @Override public DefaultMessageBuilder payload(TypedValue<?> payload) { this.payload = payload == null ? NULL : payload; return this; }
  @Override public DefaultMessageBuilder mediaType(MediaType mediaType) {
    this.payload = new TypedValue<>(payload.getValue(), DataType.builder(payload.getDataType()).mediaType(mediaType).build());
    return this;
  }
  @Override public DefaultMessageBuilder attributes(TypedValue<?> attributes) { this.attributes = attributes == null ? NULL : attributes; return this; }
  @Override public DefaultMessageBuilder attributesValue(Object attributes) { this.attributes = TypedValue.of(attributes); return this; }
  @Override public DefaultMessageBuilder nullValue() { return value(null); }
  @Override public DefaultMessageBuilder attributesMediaType(MediaType mediaType) {
    this.attributes = new TypedValue<>(attributes.getValue(), DataType.builder(attributes.getDataType()).mediaType(mediaType).build());
    return this;
  }
  /**
   * The item type is ignored, so the payload gets the plain data type of the collection; the host
   * builder keeps the item type in a collection data type.
   */
  @Override public DefaultMessageBuilder collectionValue(java.util.Collection<?> value, Class<?> itemType) { return value(value); }
  @Override public DefaultMessageBuilder itemMediaType(MediaType itemMediaType) { return this; }
  @Override public InternalMessage build() { return new MessageImplementation(payload, attributes); }

  static final class MessageImplementation implements InternalMessage {
    private final TypedValue<?> payload;
    private final TypedValue<?> attributes;
    MessageImplementation(TypedValue<?> payload, TypedValue<?> attributes) { this.payload = payload; this.attributes = attributes; }
    @Override public <T> TypedValue<T> getPayload() { return (TypedValue<T>) payload; }
    @Override public <T> TypedValue<T> getAttributes() { return (TypedValue<T>) attributes; }
    @Override public boolean equals(Object o) {
      return o instanceof Message && Objects.equals(payload, ((Message) o).getPayload())
          && Objects.equals(attributes, ((Message) o).getAttributes());
    }
    @Override public int hashCode() { return Objects.hash(payload, attributes); }
    @Override public String toString() { return "Message{payload=" + payload + ", attributes=" + attributes + "}"; }
  }
}
