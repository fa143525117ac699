// Stand-in for the runtime host type org.mule.runtime.api.message.Message: called members only.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.internal.message.DefaultMessageBuilder;
public interface Message extends java.io.Serializable {
  <T> TypedValue<T> getPayload();
  <T> TypedValue<T> getAttributes();
  static Builder builder() { return new DefaultMessageBuilder(); }
  static Builder builder(Message message) { return new DefaultMessageBuilder(message); }
  static Message of(Object payload) { return builder().value(payload).build(); }
  interface PayloadBuilder {
    Builder value(Object value);
    Builder payload(TypedValue<?> payload);
  }
  interface Builder extends PayloadBuilder {
    Builder mediaType(MediaType mediaType);
    Builder attributes(TypedValue<?> attributes);
    Builder attributesValue(Object attributes);
    Message build();
    Builder nullValue();
    Builder attributesMediaType(MediaType mediaType);
    CollectionBuilder collectionValue(java.util.Collection<?> value, Class<?> itemType);
  }
  interface CollectionBuilder extends Builder {
    CollectionBuilder itemMediaType(MediaType itemMediaType);
  }
}
