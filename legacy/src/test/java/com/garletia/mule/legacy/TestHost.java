package com.garletia.mule.legacy;

import java.util.Collections;
import java.util.Map;

import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;

/**
 * What the host does for the tests: an application context and events made from a payload.
 */
public final class TestHost
{
    private TestHost()
    {
    }

    public static DefaultMuleContext context(String appId)
    {
        return new DefaultMuleContext(appId, System.getProperty("java.io.tmpdir"));
    }

    public static MuleEvent event(MuleContext context, Object payload)
    {
        return event(context, payload, Collections.<String, Object>emptyMap());
    }

    public static MuleEvent event(MuleContext context, Object payload, Map<String, Object> inboundProperties)
    {
        return new DefaultMuleEvent(new DefaultMuleMessage(payload, inboundProperties, context), context, null, null, null, null, null, false);
    }
}
