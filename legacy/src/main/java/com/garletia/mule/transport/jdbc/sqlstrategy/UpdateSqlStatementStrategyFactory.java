/*
 * Creates UpdateSqlStatementStrategy instances that share one SqlCommandExecutorFactory.
 * Retry-policy and timeout settings are stored in the base class and then passed to that factory.
 * Executors for every strategy are therefore made by a factory carrying those settings.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.sql.command.executor.SqlCommandExecutorFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;

import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class UpdateSqlStatementStrategyFactory extends AbstractSqlStatementStrategyFactory {

    private final SqlCommandExecutorFactory sqlCommandExecutorFactory;

    public UpdateSqlStatementStrategyFactory(SqlCommandExecutorFactory sqlCommandExecutorFactory) {
        super();
        this.sqlCommandExecutorFactory = sqlCommandExecutorFactory;

    }

    @Override
    public SqlStatementStrategy create(String defaultQuery, Object payload) throws Exception {
        // defaultQuery and payload are ignored; the strategy reads the statement from the endpoint
        // each time it runs.
        return new UpdateSqlStatementStrategy(sqlCommandExecutorFactory);
    }

    @Override
    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyTemplate) {
        super.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
        sqlCommandExecutorFactory.setSqlCommandRetryPolicyFactory(retryPolicyTemplate);
    }

    @Override
    public void setExecutionTimeout(int timeout) {
        super.setExecutionTimeout(timeout);
        // The base class and the executor factory receive the same value, keeping them in step.
        sqlCommandExecutorFactory.setExecutionTimeout(timeout);
    }
}
