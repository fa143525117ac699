package com.garletia.mule.runtime.cache.internal.eventcopier;

import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Copies the event deeply: the message goes through the runtime's internal serialization protocol, so the copy shares no
 * mutable payload with the template.
 */
public class SerializableMuleEventCopier implements MuleEventCopier {

  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer objectSerializer;

  @Override
  public CoreEvent createEventCopy(CoreEvent templateEvent, EventContext context) {
    // The serialize and deserialize round trip is what makes the copy deep, so the message has to
    // be serializable by this protocol.
    SerializationProtocol protocol = objectSerializer.getInternalProtocol();
    Message message = protocol.deserialize(protocol.serialize(templateEvent.getMessage()));
    // Only the message is replaced. Variables still come from the template, as in the shallow
    // copier.
    CoreEvent.Builder builder = context == null ? CoreEvent.builder(templateEvent) : CoreEvent.builder(context, templateEvent);
    return builder.message(message).build();
  }

  public void setObjectSerializer(ObjectSerializer objectSerializer) {
    this.objectSerializer = objectSerializer;
  }
}
