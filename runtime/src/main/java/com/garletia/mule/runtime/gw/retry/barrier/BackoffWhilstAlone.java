package com.garletia.mule.runtime.gw.retry.barrier;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.RetryFailedSessionMetadata;

/**
 * Delays the retry while it fails and no newer runnable waits for the same key; once one waits,
 * the failing runnable is given up in its favour.
 *
 * @param <T> key type of the retrier
 */
public class BackoffWhilstAlone<T> extends BackoffRetrierBarrier<T> {

    @Override
    public boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration configuration) {
        // Metadata of any other type returns false at once. The configuration argument is never
        // read.
        return sessionMetadata instanceof RetryFailedSessionMetadata && !retrier.hasQueuedRunnables(key);
    }
}
