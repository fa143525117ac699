package com.garletia.mule.cache.eventcopier;

import org.mule.DefaultMuleEvent;
import org.mule.api.MuleEvent;
import org.mule.api.ThreadSafeAccess;

/**
 * This type creates a copy of the {@link org.mule.api.MuleEvent} but simply copies the reference to the payload
 */
public class DefaultMuleEventCopier implements MuleEventCopier {

    @Override
    public MuleEvent createEventCopy(MuleEvent original)
    {
        MuleEvent responseCopy = original;
        // Only events supporting thread-safe access get a thread copy; other events are wrapped as
        // they are, sharing the payload reference.
        if (responseCopy instanceof ThreadSafeAccess) {
            responseCopy = (MuleEvent) ((ThreadSafeAccess) original).newThreadCopy();
        }
        return new DefaultMuleEvent(responseCopy, null);
    }
}
