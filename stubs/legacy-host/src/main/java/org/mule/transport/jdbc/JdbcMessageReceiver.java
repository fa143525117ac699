// Stand-in for the host JDBC transport's org.mule.transport.jdbc.JdbcMessageReceiver: at each poll it runs the read
// statement, routes each row as a message, then runs the ack statement (if any) for the routed rows: per message
// for one row, as a batch for several; all in one transaction on one connection.
package org.mule.transport.jdbc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.transport.Connector;
import org.mule.transport.TransactedPollingMessageReceiver;

public abstract class JdbcMessageReceiver extends TransactedPollingMessageReceiver {
    public JdbcMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint, String readStatement, String ackStatement) throws CreateException {
        super(connector, flowConstruct, endpoint);
        parseStatements(readStatement, ackStatement);
    }

    protected abstract void parseStatements(String readStatement, String ackStatement);

    protected abstract boolean hasAckStatement();

    protected abstract List executeReadStatement(Connection con) throws Exception;

    protected abstract int executeAckStatement(Connection con, MuleMessage message) throws Exception;

    protected abstract int[] executeBatchAckStatement(Connection con, List<MuleMessage> messages) throws Exception;

    public void poll() throws Exception {
        try (Connection con = ((JdbcConnector) connector).getConnection()) {
            con.setAutoCommit(false);
            try {
                List<MuleMessage> messages = new ArrayList<>();
                for (Object row : executeReadStatement(con)) {
                    MuleMessage message = new DefaultMuleMessage(row, endpoint.getMuleContext());
                    routeMessage(message);
                    messages.add(message);
                }
                if (hasAckStatement() && messages.size() == 1) {
                    executeAckStatement(con, messages.get(0));
                } else if (hasAckStatement() && messages.size() > 1) {
                    executeBatchAckStatement(con, messages);
                }
                con.commit();
            } catch (Exception e) {
                con.rollback();
                throw e;
            }
        }
    }
}
