package com.garletia.module.autodiscovery.utils;

import com.garletia.module.endpoint.GatewayMessageSource;

import java.net.URI;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.source.MessageSource;
import org.mule.construct.Flow;
import org.mule.module.http.api.listener.HttpListener;

/**
 * Finds the URI a flow's message source receives on.
 */
public final class MessageSourceUtils
{
    private MessageSourceUtils()
    {
    }

    /**
     * The URI a flow receives on: its inbound endpoint's or its HTTP listener's; null for other
     * flows.
     */
    public static URI getUriFromFlow(FlowConstruct flowConstruct)
    {
        // Only a Flow is asked for its source. Any other construct gives null.
        MessageSource source = flowConstruct instanceof Flow ? ((Flow) flowConstruct).getMessageSource() : null;
        if (source instanceof InboundEndpoint)
        {
            return ((InboundEndpoint) source).getEndpointURI().getUri();
        }
        if (source instanceof HttpListener)
        {
            // Built the same way GatewayMessageSource builds listener URIs, so the result can be
            // compared with its source URIs.
            return GatewayMessageSource.buildListenerUri((HttpListener) source);
        }
        return null;
    }
}
