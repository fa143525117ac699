// Stand-in for the older-generation host's org.mule.api.retry.RetryPolicy: called members only.
package org.mule.api.retry;

import org.mule.retry.PolicyStatus;

public interface RetryPolicy {
    PolicyStatus applyPolicy(Throwable cause);
}
