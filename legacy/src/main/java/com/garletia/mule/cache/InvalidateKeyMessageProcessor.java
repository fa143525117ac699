/*
 * Removes the single cache entry whose key is generated from the current event, then passes the
 * event on unchanged. The key generator must produce the same keys as the one the caching strategy
 * used, or the computed key will not match the stored entry.
 */
package com.garletia.mule.cache;

import java.io.NotSerializableException;
import java.io.Serializable;

import org.mule.api.MuleEvent;
import org.mule.api.MuleEventKeyGenerator;
import org.mule.api.MuleException;
import org.mule.api.cache.InvalidatableCachingStrategy;
import org.mule.api.processor.MessageProcessor;
import org.mule.keygenerator.SHA256MuleEventKeyGenerator;

public class InvalidateKeyMessageProcessor implements MessageProcessor
{
    
    private InvalidatableCachingStrategy cachingStrategy;

    /**
     * Same default generator as AbstractCachingStrategy, so keys line up unless either side is
     * reconfigured.
     */
    private MuleEventKeyGenerator keyGenerator = new SHA256MuleEventKeyGenerator();
    
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        Serializable key = null;
        try
        {
            key = keyGenerator.generateKey(event);
        }
        catch (NotSerializableException e)
        {
            throw new IllegalArgumentException("Cannot obtain event key from a no serializable payload", e);
        }
        
        // cachingStrategy has no default and must be set before use.
        cachingStrategy.invalidate(key);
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

    public MuleEventKeyGenerator getKeyGenerator()
    {
        return keyGenerator;
    }

    public void setKeyGenerator(MuleEventKeyGenerator keyGenerator)
    {
        this.keyGenerator = keyGenerator;
    }

}
