// Stand-in for the older-generation host's org.mule.transport.AbstractMessageDispatcherFactory: called members only.
package org.mule.transport;

import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;

public abstract class AbstractMessageDispatcherFactory {
    public abstract MessageDispatcher create(OutboundEndpoint endpoint) throws MuleException;
}
