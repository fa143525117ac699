package com.garletia.module.endpoint;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.module.http.api.listener.HttpListener;

/**
 * A gateway flow's message source, kept in the application's registry: the URI it receives on,
 * the other URIs it is known by (aliases), and properties the policies set on it.
 */
public class GatewayMessageSource
{
    private final FlowConstruct flowConstruct;
    private final URI sourceURI;
    private final List<String> aliases;
    /**
     * A concurrent map, so properties can be set and read from different threads without extra
     * locking.
     */
    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

    public GatewayMessageSource(FlowConstruct flowConstruct, URI sourceURI, List<String> aliases)
    {
        this.flowConstruct = flowConstruct;
        this.sourceURI = sourceURI;
        // Null aliases become an empty list, so getAliases and getPreferredSource need no null
        // check.
        this.aliases = aliases == null ? Collections.<String>emptyList() : aliases;
    }

    public FlowConstruct getFlowConstruct()
    {
        return flowConstruct;
    }

    public URI getSourceURI()
    {
        return sourceURI;
    }

    public List<String> getAliases()
    {
        return aliases;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    /**
     * The name the source is preferably known by: its first alias, else its URI.
     */
    public String getPreferredSource()
    {
        // For example, aliases ["/orders", "/o"] give "/orders". No aliases and a null URI give
        // "null".
        return aliases.isEmpty() ? String.valueOf(sourceURI) : aliases.get(0);
    }

    /**
     * The application's source of the flow; with a URI, only the source receiving on it.
     */
    public static GatewayMessageSource findSourceForFlowConstruct(FlowConstruct flowConstruct, URI uri, MuleContext muleContext)
    {
        for (GatewayMessageSource source : muleContext.getRegistry().lookupObjects(GatewayMessageSource.class))
        {
            // Flows compare by identity. A null uri accepts any source of the flow, and the first
            // one found is returned.
            if (source.getFlowConstruct() == flowConstruct && (uri == null || uri.equals(source.getSourceURI())))
            {
                return source;
            }
        }
        return null;
    }

    public static GatewayMessageSource findSourceForUri(URI uri, MuleContext muleContext)
    {
        for (GatewayMessageSource source : muleContext.getRegistry().lookupObjects(GatewayMessageSource.class))
        {
            // A null uri matches no source.
            if (uri != null && uri.equals(source.getSourceURI()))
            {
                return source;
            }
        }
        return null;
    }

    public static URI buildListenerUri(HttpListener listener)
    {
        return URI.create("http://" + listener.getHost() + ":" + listener.getPort() + listener.getPath());
    }
}
