/*
 * Holds the retry policy factory and execution timeout as bean-style properties shared by
 * statement strategy factories. The retry policy starts as a NullRetryPolicyFactory and the
 * timeout starts at zero until the setters change them.
 */
package com.garletia.mule.transport.jdbc.sqlstrategy;

import com.garletia.mule.transport.jdbc.sql.command.executor.retry.NullRetryPolicyFactory;
import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;

import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategyFactory;

public abstract class AbstractSqlStatementStrategyFactory implements SqlStatementStrategyFactory
{

    private RetryPolicyFactory sqlCommandRetryPolicyFactory;
    /**
     * Stays 0 unless set.
     */
    private int executionTimeout;
    
    public AbstractSqlStatementStrategyFactory()
    {
        // Default used until setSqlCommandRetryPolicyFactory replaces it.
        this.sqlCommandRetryPolicyFactory = new NullRetryPolicyFactory();
    }
    
    public RetryPolicyFactory getSqlCommandRetryPolicyFactory() {
        return sqlCommandRetryPolicyFactory;
    }

    public void setSqlCommandRetryPolicyFactory(RetryPolicyFactory sqlCommandRetryPolicyFactory) {
        this.sqlCommandRetryPolicyFactory = sqlCommandRetryPolicyFactory;
    }

    public int getExecutionTimeout() {
        return executionTimeout;
    }

    public void setExecutionTimeout(int executionTimeout) {
        this.executionTimeout = executionTimeout;
    }
}
