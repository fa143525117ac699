// Stand-in for the host JDBC transport's org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy.
package org.mule.transport.jdbc.sqlstrategy;

import java.sql.Connection;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;

public interface SqlStatementStrategy {
    MuleMessage executeStatement(JdbcConnector connector, ImmutableEndpoint endpoint, MuleEvent event, long timeout, Connection connection) throws Exception;
}
