// Stand-in for the older-generation host's org.mule.api.processor.MessageProcessor: called members only.
package org.mule.api.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public interface MessageProcessor {
    MuleEvent process(MuleEvent event) throws MuleException;
}
