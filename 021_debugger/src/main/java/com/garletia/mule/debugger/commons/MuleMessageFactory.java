/*
 * Rebuilds a DefaultMuleMessage from a MessageSnapshot, reversing MessageSnapshotFactory. Each
 * snapshot factory is asked for a new value, so the message gets copies rather than the snapshot's
 * stored state. Inbound and outbound properties go to the constructor, and flow and session
 * variables are then set one by one.
 */
package com.garletia.mule.debugger.commons;

import java.util.HashMap;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

public class MuleMessageFactory
{
    public MuleMessage createFromSnapshot(MessageSnapshot snapshot, MuleContext muleContext)
    {
        // All five factory fields must be non-null here; MessageSnapshotFactory.create sets each
        // of them.
        Object payload = snapshot.getPayload().createObject();
        Map<String, Object> inboundProperties = snapshot.getInboundProperties().createObject();
        Map<String, Object> outboundProperties = snapshot.getOutboundProperties().createObject();
        Map<String, Object> flowVars = snapshot.getFlowVars().createObject();
        Map<String, Object> sessionVars = snapshot.getSessionVars().createObject();
        DefaultMuleMessage defaultMuleMessage = new DefaultMuleMessage(payload, inboundProperties, outboundProperties,
                                                                       new HashMap<>(),
                                                                       muleContext);
        // Flow variables were captured from PropertyScope.INVOCATION, so they are restored as
        // invocation properties.
        for (Map.Entry<String, Object> entry : flowVars.entrySet())
        {
            defaultMuleMessage.setInvocationProperty(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : sessionVars.entrySet())
        {
            defaultMuleMessage.setSessionProperty(entry.getKey(), entry.getValue());
        }
        return defaultMuleMessage;
    }
}
