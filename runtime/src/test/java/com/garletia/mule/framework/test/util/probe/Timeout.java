/*
 * Tracks wall-clock time from construction; with duration 1000, hasTimedOut is false at exactly
 * 1000 ms and true from 1001.
 */
package com.garletia.mule.framework.test.util.probe;

public class Timeout {

    private final long duration, start;

    public Timeout(long duration) {
        this.duration = duration;
        start = System.currentTimeMillis();
    }

    public boolean hasTimedOut() {
        final long now = System.currentTimeMillis();
        return now - start > duration;
    }

}
