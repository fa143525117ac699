package com.garletia.mule.throttling.lookup.api;

import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import org.mule.api.MuleEvent;
import org.mule.api.source.MessageSource;

/**
 * Algorithm to calculate the policy to be applied for a message
 *
 */
public interface ThrottlingPolicyLookup
{
    /**
     * Implementations return null when no policy applies to the event.
     */
    ThrottlingPolicy lookupPolicy(MessageSource messageSource, MuleEvent muleEvent);
}
