// Stand-in for the older-generation host's org.mule.transport.AbstractMessageRequesterFactory: called members only.
package org.mule.transport;

import org.mule.api.MuleException;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.MessageRequester;

public abstract class AbstractMessageRequesterFactory {
    public abstract MessageRequester create(InboundEndpoint endpoint) throws MuleException;
}
