/*
 * Creates SelectSqlStatementStrategy instances that share a read executor factory and an ack
 * executor factory. Each setter stores its value in the base class first and then passes the same
 * value to both executor factories. Reads and acknowledgements therefore get the same retry policy
 * and the same timeout. Every strategy created here holds references to these same two factories.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;

import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class SelectSqlStatementStrategyFactory extends AbstractSqlStatementStrategyFactory {

    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;
    private final SqlCommandExecutorFactory ackSqlCommandExecutorFactory;

    public SelectSqlStatementStrategyFactory(SqlCommandExecutorFactory sqlCommandExecutorFactory, SqlCommandExecutorFactory ackSqlCommandExecutorFactory) {
        super();
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
        this.ackSqlCommandExecutorFactory = ackSqlCommandExecutorFactory;
    }

    @Override
    public SqlStatementStrategy create(String defaultQuery, Object payload) throws Exception {
        // defaultQuery and payload go unused; both statements come from the endpoint at execution
        // time.
        return new SelectSqlStatementStrategy(sqlCommandExecutorFactory, ackSqlCommandExecutorFactory);
    }

    @Override
    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyTemplate) {
        super.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
        sqlCommandExecutorFactory.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
        // The ack factory receives the same policy object as the read factory; there is no
        // separate setting for acknowledgements.
        ackSqlCommandExecutorFactory.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
    }

    @Override
    public void setExecutionTimeout(int timeout) {
        super.setExecutionTimeout(timeout);
        sqlCommandExecutorFactory.setExecutionTimeout(timeout);
        // Both factories get the same timeout value, so the read and the acknowledgement cannot be
        // given different timeouts here.
        ackSqlCommandExecutorFactory.setExecutionTimeout(timeout);
    }
}
