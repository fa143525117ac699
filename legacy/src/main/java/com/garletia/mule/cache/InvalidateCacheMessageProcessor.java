/*
 * Clears every entry of the configured invalidatable caching strategy and passes the event on
 * unchanged.
 */
package com.garletia.mule.cache;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.cache.InvalidatableCachingStrategy;
import org.mule.api.processor.MessageProcessor;

public class InvalidateCacheMessageProcessor implements MessageProcessor
{

    private InvalidatableCachingStrategy cachingStrategy;

    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // cachingStrategy has no default and must be set before the first event arrives.
        cachingStrategy.invalidate();
        return event;
    }

    public InvalidatableCachingStrategy getCachingStrategy()
    {
        return cachingStrategy;
    }

    public void setCachingStrategy(InvalidatableCachingStrategy cachingStrategy)
    {
        this.cachingStrategy = cachingStrategy;
    }

}
