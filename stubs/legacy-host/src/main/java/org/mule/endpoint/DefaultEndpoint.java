// Stand-in for the older-generation host's endpoints (org.mule.endpoint.*): an address on a connector with its
// properties; as inbound endpoint it hands messages to its listener.
package org.mule.endpoint;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.Connector;

public class DefaultEndpoint implements InboundEndpoint, OutboundEndpoint {
    private final Connector connector;
    private final URI uri;
    private final Map<String, Object> properties = new HashMap<>();
    private final MuleContext muleContext;
    private MessageProcessor listener;
    private int transactionTimeout = 30000;

    public DefaultEndpoint(Connector connector, String uri, MuleContext muleContext) {
        this.connector = connector;
        this.uri = URI.create(uri);
        this.muleContext = muleContext;
    }

    public EndpointURI getEndpointURI() {
        return new EndpointURI() {
            public String getAddress() {
                String address = uri.getSchemeSpecificPart();
                return address.startsWith("//") ? address.substring(2) : address;
            }

            public URI getUri() { return uri; }
        };
    }

    public Connector getConnector() { return connector; }
    public Map getProperties() { return properties; }
    public MuleContext getMuleContext() { return muleContext; }
    public void setListener(MessageProcessor listener) { this.listener = listener; }
    public MessageProcessor getListener() { return listener; }

    private String name;
    private String encoding = "UTF-8";
    private org.mule.MessageExchangePattern exchangePattern = org.mule.MessageExchangePattern.ONE_WAY;
    private org.mule.api.transaction.TransactionConfig transactionConfig;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public Object getProperty(Object key) { return properties.get(key); }
    public org.mule.MessageExchangePattern getExchangePattern() { return exchangePattern; }
    public void setExchangePattern(org.mule.MessageExchangePattern exchangePattern) { this.exchangePattern = exchangePattern; }
    public org.mule.api.transaction.TransactionConfig getTransactionConfig() {
        return transactionConfig != null ? transactionConfig : () -> transactionTimeout;
    }
    public void setTransactionConfig(org.mule.api.transaction.TransactionConfig transactionConfig) { this.transactionConfig = transactionConfig; }
    public void setTransactionTimeout(int transactionTimeout) { this.transactionTimeout = transactionTimeout; }
}
