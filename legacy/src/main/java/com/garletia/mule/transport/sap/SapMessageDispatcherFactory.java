/*
 * Creates a SapMessageDispatcher for each outbound endpoint and wraps any RuntimeException from
 * its construction in a SapJcoException.
 */
package com.garletia.mule.transport.sap;

import com.garletia.mule.transport.sap.jco3.SapJcoException;

import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transport.AbstractMessageDispatcherFactory;

public class SapMessageDispatcherFactory extends AbstractMessageDispatcherFactory
{

    /* (non-Javadoc)
     * @see org.mule.api.transport.MessageDispatcherFactory#create(org.mule.api.endpoint.OutboundEndpoint)
     */
    @Override
    public MessageDispatcher create(OutboundEndpoint endpoint) throws MuleException
    {
        try
        {
            return new SapMessageDispatcher(endpoint);
        }
        catch (RuntimeException e)
        {
            // Checked exceptions from the constructor pass through unwrapped; only unchecked
            // failures are wrapped here.
            throw new SapJcoException(e);
        }
    }

}
