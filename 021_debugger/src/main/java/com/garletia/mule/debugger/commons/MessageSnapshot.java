/*
 * Serializable record of a captured message: a payload factory, one map factory for each of four
 * property scopes, the application name and the processor path. Fields are set only in the
 * constructor and read through getters. Values are held as factories, so a consumer such as
 * MuleMessageFactory calls createObject to rebuild them instead of sharing the captured objects.
 */
package com.garletia.mule.debugger.commons;

import java.io.Serializable;

public class MessageSnapshot implements Serializable
{
    /**
     * Declared as the interface type because MessageSnapshotFactory picks a reader, input stream
     * or XStream factory depending on the payload's runtime type.
     */
    private IObjectFactory payload;

    /**
     * Holds the invocation-scope properties, which MuleMessageFactory restores with
     * setInvocationProperty.
     */
    private MapObjectFactory flowVars;
    private MapObjectFactory sessionVars;
    private MapObjectFactory inboundProperties;
    private MapObjectFactory outboundProperties;

    private String appName;
    /**
     * The processor path from MessageProcessorPathResolver, in the form
     * MessageProcessorPathTokenizer splits on '/'.
     */
    private String path;

    public MessageSnapshot(IObjectFactory payload, MapObjectFactory flowVars, MapObjectFactory sessionVars,
                           MapObjectFactory inboundProperties, MapObjectFactory outboundProperties, String appName,
                           String path)
    {
        this.payload = payload;
        this.flowVars = flowVars;
        this.sessionVars = sessionVars;
        this.inboundProperties = inboundProperties;
        this.outboundProperties = outboundProperties;
        this.appName = appName;
        this.path = path;
    }

    public IObjectFactory getPayload()
    {
        return payload;
    }

    public MapObjectFactory getFlowVars()
    {
        return flowVars;
    }

    public MapObjectFactory getSessionVars()
    {
        return sessionVars;
    }

    public MapObjectFactory getInboundProperties()
    {
        return inboundProperties;
    }

    public MapObjectFactory getOutboundProperties()
    {
        return outboundProperties;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getPath()
    {
        return path;
    }
}
