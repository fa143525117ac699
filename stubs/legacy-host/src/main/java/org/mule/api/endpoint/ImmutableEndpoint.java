// Stand-in for the older-generation host's org.mule.api.endpoint.ImmutableEndpoint: called members only (an endpoint
// that doesn't say has no connector, no properties and no context).
package org.mule.api.endpoint;

import java.util.Collections;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.transport.Connector;

public interface ImmutableEndpoint {
    EndpointURI getEndpointURI();

    default Connector getConnector() { return null; }

    default String getName() { return getEndpointURI().getAddress(); }

    default String getEncoding() {
        return getMuleContext() != null ? getMuleContext().getConfiguration().getDefaultEncoding() : "UTF-8";
    }

    default Object getProperty(Object key) { return getProperties() == null ? null : getProperties().get(key); }

    default org.mule.MessageExchangePattern getExchangePattern() { return org.mule.MessageExchangePattern.ONE_WAY; }

    default Map getProperties() { return Collections.emptyMap(); }

    default MuleContext getMuleContext() { return null; }

    default org.mule.api.transaction.TransactionConfig getTransactionConfig() { return () -> 30000; }

    default org.mule.api.routing.filter.Filter getFilter() { return null; }
}
