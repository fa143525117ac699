// Stand-in for the older-generation host's org.mule.api.transport.MessageDispatcher: called members only.
package org.mule.api.transport;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

public interface MessageDispatcher extends MessageProcessor {
}
