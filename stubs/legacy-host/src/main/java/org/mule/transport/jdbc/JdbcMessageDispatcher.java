// Stand-in for the host JDBC transport's org.mule.transport.jdbc.JdbcMessageDispatcher: runs the endpoint's statement
// for an event through the strategy the connector's factory picks for the statement and payload, on a connection it
// commits (rolled back on failure) and closes.
package org.mule.transport.jdbc;

import java.sql.Connection;

import org.mule.DefaultMuleEvent;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class JdbcMessageDispatcher implements MessageDispatcher {
    protected final OutboundEndpoint endpoint;

    public JdbcMessageDispatcher(OutboundEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public MuleEvent process(MuleEvent event) throws MuleException {
        JdbcConnector connector = (JdbcConnector) endpoint.getConnector();
        try (Connection connection = connector.getConnection()) {
            connection.setAutoCommit(false);
            try {
                SqlStatementStrategy strategy = connector.getSqlStatementStrategyFactory().create(connector.getStatement(endpoint), event.getMessage().getPayload());
                MuleMessage result = strategy.executeStatement(connector, endpoint, event, connector.getQueryTimeout(), connection);
                connection.commit();
                return new DefaultMuleEvent(result, event);
            } catch (Exception e) {
                connection.rollback();
                throw e;
            }
        } catch (MuleException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultMuleException(e);
        }
    }
}
