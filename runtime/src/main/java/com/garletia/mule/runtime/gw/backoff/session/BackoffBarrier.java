package com.garletia.mule.runtime.gw.backoff.session;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.retry.session.ErrorSessionMetadata;

/**
 * Interface that optionally allows clients to implement their own behaviours to determine whether they should back off.
 *
 */
public interface BackoffBarrier {

    /**
     * @param sessionMetadata       session metadata
     * @param backoffConfiguration  backoff configuration
     * @return true if backoff threshold exceeded
     */
    boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration backoffConfiguration);

    /**
     * @param sessionMetadata metadata
     * @return true if got an error, the default behaviour to check this is a failure. Override this method if this behaviour
     * is not suitable
     */
    default boolean gotError(SessionMetadata sessionMetadata) {
        // The default treats only ErrorSessionMetadata as an error; metadata that merely has
        // failing status codes does not count here.
        return sessionMetadata instanceof ErrorSessionMetadata;
    }
}
