package com.garletia.mule.transport.jdbc.sql.command.executor;

import com.garletia.mule.transport.jdbc.sql.command.executor.retry.RetryPolicyFactory;

/**
 * Makes a new executor for each command, carrying the factory's timeout and retry policy.
 */
public interface SqlCommandExecutorFactory
{
    /**
     * Each call returns a new executor, because an executor keeps per-call state in fields.
     */
    SqlCommandExecutor create();

    void setExecutionTimeout(int executionTimeout);

    void setSqlCommandRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory);
}
