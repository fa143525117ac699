/*
 * Marks a successful retry with session metadata that holds no data: zero requests, no status
 * codes and zero per-status counts.
 */
package com.garletia.mule.runtime.gw.retry.session;

import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.Collections;
import java.util.List;

public class RetrySuccessfulSessionMetadata implements SessionMetadata {

    /**
     * Holds no state, so every instance behaves the same.
     */
    public RetrySuccessfulSessionMetadata() {

    }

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
