package com.garletia.mule.transport.jms.weblogic;

import org.mule.api.MuleContext;
import org.mule.transport.jms.JmsSupport;
import org.mule.transport.jms.weblogic.WeblogicJmsConnector;

/**
 * Connector whose JMS support wraps consumer creation and sends in a WebLogic security context, so
 * endpoint credentials apply to each call.
 */
public class EeWeblogicJmsConnector extends WeblogicJmsConnector 
{
    public EeWeblogicJmsConnector(MuleContext context)
    {
        super(context);
    }

    /**
     * Create the JMS support delegate for this connector.
     * 
     * @return the JMS support delegate for this connector
     */
    protected JmsSupport createJmsSupport()
    {
        return new WeblogicJmsSupport(this);
    }
}
