package com.garletia.mule.throttling;

import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import org.mule.api.MuleEvent;
import org.mule.api.source.MessageSource;

/**
 * Mule Throttling Manager
 */
public interface ThrottlingManager {

    /**
     * Registry key under which ThrottlingPhase.start looks up the manager.
     */
    public static final String OBJECT_THROTTLING_MANAGER = "_muleThrottlingManager";

    /**
     * Lookup method to select between ThrottlingPolicy configuration.
     * @param messageSource source endpoint that receives an event
     * @param muleEvent message event to process
     * @return a throttling policy to apply in the given message.
     */
    ThrottlingPolicy lookupPolicy(MessageSource messageSource, MuleEvent muleEvent);
    
}
