// Stand-in for the host JDBC transport's org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory.
package org.mule.transport.jdbc.sqlstrategy;

public interface SqlStatementStrategyFactory {
    SqlStatementStrategy create(String sql, Object payload) throws Exception;
}
