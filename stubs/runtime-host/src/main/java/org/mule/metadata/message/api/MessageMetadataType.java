// Stand-in for the runtime host type org.mule.metadata.message.api.MessageMetadataType: called members only.
package org.mule.metadata.message.api;

import org.mule.metadata.api.model.MetadataType;
public final class MessageMetadataType {
  private final MetadataType payload;
  private MessageMetadataType(MetadataType payload) { this.payload = payload; }
  public static Builder builder() { return new Builder(); }
  public MetadataType getPayloadType() { return payload; }
  public static final class Builder {
    private MetadataType payload;
    public Builder payload(MetadataType payload) { this.payload = payload; return this; }
    public MessageMetadataType build() { return new MessageMetadataType(payload); }
  }
}
