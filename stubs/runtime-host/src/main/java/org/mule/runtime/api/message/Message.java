// Stand-in for the runtime host's message.
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public interface Message {

  TypedValue<Object> getPayload();

  TypedValue<Object> getAttributes();

  static Message of(Object payload) {
    return builder().payload(payload).build();
  }

  static Builder builder() {
    return new Builder();
  }

  static Builder builder(Message message) {
    Builder builder = new Builder();
    builder.payload = message.getPayload();
    builder.attributes = message.getAttributes();
    return builder;
  }

  final class Builder {

    private TypedValue<Object> payload = TypedValue.of(null);
    private TypedValue<Object> attributes = TypedValue.of(null);

    @SuppressWarnings("unchecked")
    public Builder payload(Object value) {
      this.payload = value instanceof TypedValue ? (TypedValue<Object>) value : TypedValue.of(value);
      return this;
    }

    @SuppressWarnings("unchecked")
    public Builder attributes(TypedValue<?> attributes) {
      this.attributes = (TypedValue<Object>) attributes;
      return this;
    }

    public Message build() {
      TypedValue<Object> builtPayload = payload;
      TypedValue<Object> builtAttributes = attributes;
      return new Message() {

        @Override
        public TypedValue<Object> getPayload() { return builtPayload; }

        @Override
        public TypedValue<Object> getAttributes() { return builtAttributes; }

        @Override
        public String toString() { return "Message{payload=" + builtPayload.getValue() + "}"; }
      };
    }
  }
}
