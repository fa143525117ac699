// Stand-in for the older-generation host's org.mule.api.endpoint.ImmutableEndpoint: called members only.
package org.mule.api.endpoint;

import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.transport.Connector;

public interface ImmutableEndpoint {
    EndpointURI getEndpointURI();

    default Connector getConnector() { return null; }

    default Map getProperties() { return java.util.Collections.emptyMap(); }

    default MuleContext getMuleContext() { return null; }

    default String getName() { return getEndpointURI().getAddress(); }

    default String getEncoding() {
        return getMuleContext() != null ? getMuleContext().getConfiguration().getDefaultEncoding() : "UTF-8";
    }

    default Object getProperty(Object key) { return getProperties() == null ? null : getProperties().get(key); }

    default org.mule.MessageExchangePattern getExchangePattern() { return org.mule.MessageExchangePattern.ONE_WAY; }

    /** Not transacted unless the endpoint says otherwise. */
    default org.mule.api.transaction.TransactionConfig getTransactionConfig() {
        return new org.mule.api.transaction.TransactionConfig() {
            public boolean isTransacted() { return false; }
            public byte getAction() { return ACTION_NONE; }
        };
    }
}
