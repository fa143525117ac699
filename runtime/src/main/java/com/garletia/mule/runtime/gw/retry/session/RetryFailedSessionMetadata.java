package com.garletia.mule.runtime.gw.retry.session;

import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.Collections;
import java.util.List;

/**
 * A retried run that failed with an exception. Carries no request data.
 */
public class RetryFailedSessionMetadata implements SessionMetadata {

    @Override
    public int requests() {
        // Zero requests and no status codes, so nothing based on counts sees this run. Only its
        // type marks the failure.
        return 0;
    }

    @Override
    public List<Integer> statusCodes() {
        return Collections.emptyList();
    }

    @Override
    public int getCount(int status) {
        return 0;
    }
}
