package com.garletia.mule.runtime.gw.retry.barrier;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.RetryFailedSessionMetadata;

/**
 * This {@link BackoffRetrierBarrier} delays the retry if the retry returned an error
 */
public class BackoffWhileRetryFails extends BackoffRetrierBarrier {
    /**
     * Backoff depends only on the runtime type of the metadata, so the configuration is never
     * consulted here.
     */
    @Override
    public boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration configuration) {
        // A null session metadata fails instanceof, so it never triggers backoff; only
        // RetryFailedSessionMetadata does.
        return sessionMetadata instanceof RetryFailedSessionMetadata;
    }
}
