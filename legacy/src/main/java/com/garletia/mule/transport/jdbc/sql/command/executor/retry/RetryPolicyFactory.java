package com.garletia.mule.transport.jdbc.sql.command.executor.retry;

import org.mule.api.retry.RetryPolicy;

/**
 * Makes a fresh retry policy for each command execution (a policy counts its own attempts).
 */
public interface RetryPolicyFactory
{
    /**
     * AbstractSqlCommandExecutor calls this once per command execution.
     */
    RetryPolicy create();
}
