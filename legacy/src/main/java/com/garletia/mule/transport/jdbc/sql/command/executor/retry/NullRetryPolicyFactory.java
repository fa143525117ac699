package com.garletia.mule.transport.jdbc.sql.command.executor.retry;

import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;

/**
 * No retries: the first failure exhausts the policy.
 */
public class NullRetryPolicyFactory implements RetryPolicyFactory
{
    @Override
    public RetryPolicy create()
    {
        return new RetryPolicy()
        {
            @Override
            public PolicyStatus applyPolicy(Throwable cause)
            {
                // The policy is exhausted on the first failure, so the failing exception is
                // rethrown without any retry.
                return PolicyStatus.policyExhausted(cause);
            }
        };
    }
}
