/*
 * Decides to back off when the share of requests answered with the configured status codes reaches
 * the configured failure percentage, and treats ErrorSessionMetadata as an error.
 */
package com.garletia.mule.runtime.gw.backoff.session;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.retry.session.ErrorSessionMetadata;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for {@link BackoffBarrier} for Platform.
 *
 */
public class PlatformBackoffBarrier implements BackoffBarrier {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformBackoffBarrier.class);

    @Override
    public boolean shouldBackoff(SessionMetadata sessionMetadata, BackoffConfiguration backoffConfiguration) {

        int requests = sessionMetadata.requests();

        // A session with no requests never triggers backoff, which also keeps the division below
        // from being zero by zero.
        if (requests == 0) {
            return false;
        }

        int failures = failureCount(sessionMetadata, backoffConfiguration.statusCodes());

        // Example: 10 requests with counts of 3 and 2 for the two configured codes give 5 failures
        // and 50.0%.
        double failurePercentage = ((double) failures / (double) requests) * 100;

        // The comparison is inclusive, so 50.0% against a threshold of 50 means backing off.
        boolean hasFailed = failurePercentage >= backoffConfiguration.failurePercentage();

        if(LOGGER.isDebugEnabled()) {
            String template = "Request failures {}% ({}/{}) {} threshold of {}%";
            // Sessions with failures are logged at debug; failure-free ones only at trace, so they
            // stay quiet unless trace is also enabled.
            if (failures > 0) {
                LOGGER.debug(template,
                             failurePercentage,
                             failures,
                             requests,
                             thresholdRelation(hasFailed),
                             backoffConfiguration.failurePercentage());
            } else {
                LOGGER.trace(template,
                             failurePercentage,
                             failures,
                             requests,
                             thresholdRelation(hasFailed),
                             backoffConfiguration.failurePercentage());
            }
        }

        return hasFailed;
    }

    private int failureCount(SessionMetadata sessionMetadata, List<Integer> backoffStatusCodes) {
        // Sums the count of each configured code; a code listed twice is counted twice, and an
        // empty list gives zero failures.
        return backoffStatusCodes.stream().mapToInt(sessionMetadata::getCount).sum();
    }

    @Override
    public boolean gotError(SessionMetadata sessionMetadata) {
        return sessionMetadata instanceof ErrorSessionMetadata;
    }

    private String thresholdRelation(boolean hasFailed) {
        return hasFailed ? "above or equal to" : "below";
    }
}
