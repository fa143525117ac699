// Stand-in for the older-generation host's org.mule.api.retry.RetryPolicyTemplate: called members only.
package org.mule.api.retry;

/** Makes a fresh retry policy (its own count of tries) for each run. */
public interface RetryPolicyTemplate {
    RetryPolicy createRetryInstance();
}
