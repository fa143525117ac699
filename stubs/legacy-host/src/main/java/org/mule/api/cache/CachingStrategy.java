// Stand-in for the older-generation host's org.mule.api.cache.CachingStrategy: called members only.
package org.mule.api.cache;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

public interface CachingStrategy {
    MuleEvent process(MuleEvent request, MessageProcessor messageProcessor) throws MuleException;
}
