// Stand-in for the older-generation host's org.mule.api.endpoint.ImmutableEndpoint: called members only.
package org.mule.api.endpoint;

import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.transport.Connector;

public interface ImmutableEndpoint {
    EndpointURI getEndpointURI();

    Connector getConnector();

    Map getProperties();

    MuleContext getMuleContext();

    String getName();

    String getEncoding();

    Object getProperty(Object key);

    org.mule.MessageExchangePattern getExchangePattern();

    org.mule.api.transaction.TransactionConfig getTransactionConfig();
}
