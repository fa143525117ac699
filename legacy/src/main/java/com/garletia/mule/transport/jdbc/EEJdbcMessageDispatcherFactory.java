/*
 * Creates a new EEJdbcMessageDispatcher for each outbound endpoint requested, so every dispatcher
 * holds its own endpoint and connector reference.
 */
package com.garletia.mule.transport.jdbc;

import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transport.AbstractMessageDispatcherFactory;

public class EEJdbcMessageDispatcherFactory extends AbstractMessageDispatcherFactory {

    @Override
    public MessageDispatcher create(OutboundEndpoint endpoint) throws MuleException {
        return new EEJdbcMessageDispatcher(endpoint);
    }
}
