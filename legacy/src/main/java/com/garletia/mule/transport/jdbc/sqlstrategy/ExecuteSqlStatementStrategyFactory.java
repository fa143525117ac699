/*
 * Builds ExecuteSqlStatementStrategy instances that all share one SqlCommandExecutorFactory.
 * Retry-policy and timeout settings are stored in the base class and then forwarded to that
 * factory. Every strategy created here keeps a reference to the same factory, so settings made on
 * it apply to each of them.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;

import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class ExecuteSqlStatementStrategyFactory extends AbstractSqlStatementStrategyFactory {

    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;

    public ExecuteSqlStatementStrategyFactory(SqlCommandExecutorFactory sqlCommandExecutorFactory) {
        super();
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;
    }

    @Override
    public SqlStatementStrategy create(String defaultQuery, Object payload) throws Exception {
        // defaultQuery and payload are ignored; the statement is looked up from the endpoint when
        // the strategy runs.
        return new ExecuteSqlStatementStrategy(sqlCommandExecutorFactory);
    }

    @Override
    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyTemplate) {
        // The base class is updated first and then the shared executor factory, so both hold the
        // same policy object.
        super.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
        sqlCommandExecutorFactory.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
    }

    @Override
    public void setExecutionTimeout(int timeout) {
        super.setExecutionTimeout(timeout);
        sqlCommandExecutorFactory.setExecutionTimeout(timeout);
    }

}
