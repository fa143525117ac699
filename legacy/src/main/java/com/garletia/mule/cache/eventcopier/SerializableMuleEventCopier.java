/*
 * Copies a Mule event so that the copy holds its own payload object, made by a
 * serialize-then-deserialize round trip through the Mule context's object serializer, and wraps
 * the result in a new event.
 */
package com.garletia.mule.cache.eventcopier;

import java.io.Serializable;

import org.mule.DefaultMuleEvent;
import org.mule.api.MuleEvent;
import org.mule.api.ThreadSafeAccess;
import org.mule.api.serialization.ObjectSerializer;

/**
 * This type makes a copy of an {@link org.mule.api.MuleEvent} and fully copies the payload by serializing it.
 */
public class SerializableMuleEventCopier implements MuleEventCopier
{
        @Override
        public MuleEvent createEventCopy(MuleEvent original)
        {
            MuleEvent responseCopy = original;
            // Only events implementing ThreadSafeAccess get a thread copy and a deep payload copy;
            // any other event is wrapped as it is and shares its payload.
            if (responseCopy instanceof ThreadSafeAccess)
            {
                responseCopy = (MuleEvent) ((ThreadSafeAccess) original).newThreadCopy();

                Object payload = original.getMessage().getPayload();
                // The payload must be Serializable to be copied
                if (!(payload instanceof Serializable)) {
                    throw new IllegalArgumentException("Object must implement serializable");
                }
                ObjectSerializer serializer = original.getMuleContext().getObjectSerializer();
                byte[] serializedPayload = serializer.serialize(payload);
                Object newPayload = serializer.deserialize(serializedPayload);
                // Setting the payload on the thread copy leaves the original event's payload
                // untouched.
                responseCopy.getMessage().setPayload(newPayload);
            }

            return new DefaultMuleEvent(responseCopy, null);
        }
}
