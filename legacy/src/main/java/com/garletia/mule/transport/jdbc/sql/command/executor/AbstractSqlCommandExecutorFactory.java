/*
 * Builds SQL command executors in two steps: create() asks the subclass for a new executor through
 * doCreateFactory, then copies this factory's timeout and retry policy factory onto it. The values
 * are read when create() is called, so a setter changes only executors created after it.
 */
package com.garletia.mule.transport.jdbc.sql.command.executor;

import com.garletia.mule.transport.jdbc.sql.command.executor.retry.NullRetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;

/**
 * Abstract definition of a factory that creates sql command executors. Concrete implementations should only care about creating the
 * corresponding executor.
 */
public abstract class AbstractSqlCommandExecutorFactory implements SqlCommandExecutorFactory {

    /**
     * A default of 0 passes straight to Statement.setQueryTimeout, where 0 means no limit.
     */
    private int executionTimeout = 0;
    private RetryPolicyFactory sqlCommandRetryPolicyFactory = new NullRetryPolicyFactory();

    @Override
    public SqlCommandExecutor create() {
        SqlCommandExecutor sqlCommandExecutor = doCreateFactory();

        sqlCommandExecutor.setExecutionTimeout(executionTimeout);
        sqlCommandExecutor.setSqlCommandRetryPolicyFactory(sqlCommandRetryPolicyFactory);

        return sqlCommandExecutor;
    }

    protected abstract SqlCommandExecutor doCreateFactory();

    public int getExecutionTimeout() {
        return executionTimeout;
    }

    @Override
    public void setExecutionTimeout(int executionTimeout) {
        // Stored as given. The executor's setter turns negative values into 0, so -5 becomes 0.
        this.executionTimeout = executionTimeout;
    }

    public RetryPolicyFactory getSqlCommandRetryPolicyFactory() {
        return sqlCommandRetryPolicyFactory;
    }

    @Override
    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory) {
        // There is no null check here. The executor's setter calls Validate.notNull, so a null
        // stored here makes the next create() throw IllegalArgumentException.
        this.sqlCommandRetryPolicyFactory = retryPolicyFactory;
    }

}
