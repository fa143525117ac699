/*
 * A JMS message dispatcher that keeps the inherited send behaviour but overrides the
 * multi-transaction session hook so that it does nothing.
 */
package com.garletia.mule.transport.jms;

import javax.jms.Session;

import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.transport.jms.JmsMessageDispatcher;

public class EeJmsMessageDispatcher extends JmsMessageDispatcher
{

    public EeJmsMessageDispatcher(OutboundEndpoint endpoint)
    {
        super(endpoint);
    }

    protected void handleMultiTx(Session session) throws Exception
    {
        // intentionally does nothing
    }

}
