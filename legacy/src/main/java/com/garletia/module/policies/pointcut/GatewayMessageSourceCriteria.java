/*
 * Selects flows and matches events by testing gateway message source URIs, and their aliases, with
 * the string test inherited from the parent class. getFlows scans the GatewayMessageSource objects
 * in the registry, while matches and getActiveIdentifier derive a URI from the event's flow source
 * and then consult the matching registered source for aliases or a preferred name. The private URI
 * overload turns a URI into its string for the inherited test.
 */
package com.garletia.module.policies.pointcut;

import com.garletia.module.endpoint.GatewayMessageSource;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.source.MessageSource;
import org.mule.construct.Flow;
import org.mule.module.http.api.listener.HttpListener;

public class GatewayMessageSourceCriteria extends AbstractRegexCriteria
{

    private final Map<URI, GatewayMessageSource> sourcesMap = new ConcurrentHashMap<URI, GatewayMessageSource>();

    @SuppressWarnings("unchecked")
    @Override
    public Set<Flow> getFlows(MuleContext muleContext)
    {
        Set<Flow> selectedFlow = new HashSet<Flow>();
        Collection<GatewayMessageSource> sources = muleContext.getRegistry().lookupObjects(GatewayMessageSource.class);
        for (GatewayMessageSource source : sources)
        {
            // Sources without a primary URI are skipped entirely, aliases included.
            if (source.getSourceURI() == null)
            {
                continue;
            }
            //match against first uri
            if (matches(source.getSourceURI()))
            {
                selectedFlow.add((Flow) source.getFlowConstruct());
            }
            else
            {
                // Aliases are tried only when the primary URI fails; adding the same flow twice
                // has no effect in a set.
                if (source.getAliases() != null && !source.getAliases().isEmpty())
                {
                    for (String alias : source.getAliases())
                    {
                        //match against all aliases
                        if (matches(alias))
                        {
                            selectedFlow.add((Flow) source.getFlowConstruct());
                        }
                    }
                }
            }
        }
        return selectedFlow;
    }

    @Override
    public boolean matches(MuleEvent event)
    {
        URI uri = getUriForMessageSource(event);
        if (uri == null)
        {
            // Non-Flow constructs and sources that are neither inbound endpoints nor HTTP
            // listeners give no URI, so they never match.
            return false;
        }
        if (matches(uri))
        {
            return true;
        }

        //if we haven't found a match yet, try with the aliases of this source
        GatewayMessageSource source = GatewayMessageSource.findSourceForUri(event.getMessageSourceURI(), event.getMuleContext());
        if (source != null)
        {
            for (String alias : source.getAliases())
            {
                if (matches(alias))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private URI getUriForMessageSource(MuleEvent event)
    {
        // Only a Flow's source is examined: an inbound endpoint gives its endpoint URI, an HTTP
        // listener gets a URI built from it, and anything else gives null.
        if (event.getFlowConstruct() instanceof Flow)
        {
            Flow flow = (Flow) event.getFlowConstruct();
            MessageSource source = flow.getMessageSource();
            if (source instanceof InboundEndpoint)
            {
                InboundEndpoint endpoint = (InboundEndpoint) source;
                return endpoint.getEndpointURI() != null ? endpoint.getEndpointURI().getUri() : null;
            }
            else if (source instanceof HttpListener)
            {
                return GatewayMessageSource.buildListenerUri((HttpListener) source);
            }
        }

        return null;
    }

    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        URI uri = getUriForMessageSource(event);

        GatewayMessageSource sourceForURI = GatewayMessageSource.findSourceForUri(uri, event.getMuleContext());

        if (sourceForURI != null)
        {
            //return preferred source considering alias
            return sourceForURI.getPreferredSource();
        }

        // Without a registered source for the URI, the raw URI string is the identifier.
        return uri.toString();
    }

    private boolean matches(URI uri)
    {
        return matches(uri.toString());
    }

}
