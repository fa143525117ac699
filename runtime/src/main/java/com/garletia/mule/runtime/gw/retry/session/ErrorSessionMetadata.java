/*
 * Reports an empty session with zero requests, no status codes and a zero count for any status.
 * BackoffWhileRetryFails does not back off on it, since it is not a RetryFailedSessionMetadata.
 */
package com.garletia.mule.runtime.gw.retry.session;

import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.Collections;
import java.util.List;

public class ErrorSessionMetadata implements SessionMetadata {

    @Override
    public int requests() {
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
