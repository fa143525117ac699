// Stand-in for the host JDBC transport's org.mule.transport.jdbc.JdbcConnector: a connector on a DataSource with
// named queries. An endpoint's statement is the query named by its address (looked up in the endpoint's properties,
// then the connector's queries), or the address itself; its ack statement is the query named "<address>.ack".
package org.mule.transport.jdbc;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.mule.api.MuleContext;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.AbstractConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory;

public class JdbcConnector extends AbstractConnector {
    private DataSource dataSource;
    private int queryTimeout = -1;
    private Map<String, String> queries = new HashMap<>();
    private SqlStatementStrategyFactory sqlStatementStrategyFactory;
    private ResultSetHandler resultSetHandler = new MapListHandler();

    public JdbcConnector(MuleContext context) {
        super(context);
    }

    public String getProtocol() { return "jdbc"; }

    public Connection getConnection() throws Exception {
        return dataSource.getConnection();
    }

    public String getQuery(ImmutableEndpoint endpoint, String key) {
        Object query = endpoint.getProperties().get(key);
        return query != null ? query.toString() : queries.get(key);
    }

    public String getStatement(ImmutableEndpoint endpoint) {
        String address = endpoint.getEndpointURI().getAddress();
        String query = getQuery(endpoint, address);
        return (query != null ? query : address).trim();
    }

    public String[] getReadAndAckStatements(ImmutableEndpoint endpoint) {
        String address = endpoint.getEndpointURI().getAddress();
        return new String[] {getStatement(endpoint), getQuery(endpoint, address + ".ack")};
    }

    public DataSource getDataSource() { return dataSource; }
    public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
    public int getQueryTimeout() { return queryTimeout; }
    public void setQueryTimeout(int queryTimeout) { this.queryTimeout = queryTimeout; }
    public Map<String, String> getQueries() { return queries; }
    public void setQueries(Map<String, String> queries) { this.queries = queries; }
    public SqlStatementStrategyFactory getSqlStatementStrategyFactory() { return sqlStatementStrategyFactory; }
    public void setSqlStatementStrategyFactory(SqlStatementStrategyFactory factory) { this.sqlStatementStrategyFactory = factory; }
    public ResultSetHandler getResultSetHandler() { return resultSetHandler; }
    public void setResultSetHandler(ResultSetHandler resultSetHandler) { this.resultSetHandler = resultSetHandler; }
}
