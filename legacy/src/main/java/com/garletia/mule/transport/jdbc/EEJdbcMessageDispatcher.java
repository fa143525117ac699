/*
 * Outbound dispatcher that keeps a typed reference to its endpoint's connector, which must be an
 * EEJdbcConnector or the cast fails.
 */
package com.garletia.mule.transport.jdbc;

import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.transport.jdbc.JdbcMessageDispatcher;

public class EEJdbcMessageDispatcher extends JdbcMessageDispatcher {

    protected EEJdbcConnector connector;

    public EEJdbcMessageDispatcher(OutboundEndpoint endpoint) {
        super(endpoint);
        this.connector = (EEJdbcConnector) endpoint.getConnector();
    }

}
