/*
 * Contract for turning a cached response event into a new request's reply.
 */
package com.garletia.mule.cache.responsegenerator;

import org.mule.api.MuleEvent;

public interface ResponseGenerator {

    MuleEvent create(MuleEvent requestedEvent, MuleEvent cachedResponseEvent);
}
