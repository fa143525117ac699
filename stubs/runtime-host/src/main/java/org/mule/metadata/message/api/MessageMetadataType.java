// Stand-in for the runtime host type org.mule.metadata.message.api.MessageMetadataType: called members only.
package org.mule.metadata.message.api;

import java.util.Optional;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
/** The type of a message: its payload type. */
public final class MessageMetadataType implements MetadataType {
  private final MetadataType payload;
  private MessageMetadataType(MetadataType payload) { this.payload = payload; }
  public static Builder builder() { return new Builder(); }
  public MetadataType getPayloadType() { return payload; }
  @Override public MetadataFormat getMetadataFormat() { return MetadataFormat.JAVA; }
  @Override public <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation) { return Optional.empty(); }
  public static final class Builder {
    private MetadataType payload;
    public Builder payload(MetadataType payload) { this.payload = payload; return this; }
    public MessageMetadataType build() { return new MessageMetadataType(payload); }
  }
}
