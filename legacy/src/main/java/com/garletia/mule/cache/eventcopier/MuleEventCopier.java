package com.garletia.mule.cache.eventcopier;

import org.mule.api.MuleEvent;

/**
 * This type takes an {@link org.mule.api.MuleEvent} and makes a copy of it
 */
public interface MuleEventCopier {

    /**
     * Implementations decide how deeply the payload is copied.
     */
    public MuleEvent createEventCopy(MuleEvent original);
}
