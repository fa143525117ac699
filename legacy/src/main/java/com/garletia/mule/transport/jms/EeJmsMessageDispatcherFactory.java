/*
 * A dispatcher factory that builds a new EeJmsMessageDispatcher for each outbound endpoint it is
 * given, passing only that endpoint to the dispatcher.
 */
package com.garletia.mule.transport.jms;

import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transport.AbstractMessageDispatcherFactory;

/**
 * <code>EeJmsMessageDispatcherFactory</code> create a instance of EeJmsMessageDispatcher per endpoint
 */
public class EeJmsMessageDispatcherFactory extends AbstractMessageDispatcherFactory
{
    @Override
    public MessageDispatcher create(OutboundEndpoint endpoint) throws MuleException
    {
        return new EeJmsMessageDispatcher(endpoint);
    }
}
