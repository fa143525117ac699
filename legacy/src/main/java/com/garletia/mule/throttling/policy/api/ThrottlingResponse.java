/*
 * Verdict on one event in which exactly one of delay, discard and process is true. The discard and
 * process responses are shared instances, while delayResponse creates a new object that carries
 * the attempt count and the wait time. No setters exist, and the delay values can only be read on
 * a delay response; on any other response the getters throw.
 */
package com.garletia.mule.throttling.policy.api;

public class ThrottlingResponse {

    private static ThrottlingResponse discardResponse = new ThrottlingResponse(false, true, false);
    private static ThrottlingResponse processResponse = new ThrottlingResponse(false, false, true);

    private boolean delay;
    private int delayTimeInMillis;
    private int delayAttempts;
    private boolean discard;
    private boolean process;

    public static ThrottlingResponse discardResponse() {
        return discardResponse;
    }

    public static ThrottlingResponse processResponse() {
        return processResponse;
    }

    public static ThrottlingResponse delayResponse(int delayAttempts, int delayTimeInMillis) {
        // Both values must be at least 1: delayResponse(3, 500) passes, while delayResponse(0,
        // 500) throws IllegalArgumentException.
        if (delayAttempts < 1) {
            throw new IllegalArgumentException("delayAttempts can't be less than 1");
        }
        if (delayTimeInMillis < 1) {
            throw new IllegalArgumentException("delayTimeInMillis can't be less than 1");
        }
        ThrottlingResponse throttlingResponse = new ThrottlingResponse(true, false, false);
        throttlingResponse.delayAttempts = delayAttempts;
        throttlingResponse.delayTimeInMillis = delayTimeInMillis;
        return throttlingResponse;
    }

    private ThrottlingResponse(boolean delay, boolean discard, boolean process) {
        this.delay = delay;
        this.discard = discard;
        this.process = process;
    }

    public boolean discard() {
        return discard;
    }

    public boolean process() {
        return process;
    }

    public boolean delay() {
        return delay;
    }

    public int getDelayAttempts() {
        validateDelayEnabled();
        return delayAttempts;
    }

    public int getDelayTimeInMillis() {
        validateDelayEnabled();
        return delayTimeInMillis;
    }

    /**
     * Guards both delay getters; for example, calling getDelayAttempts on processResponse() throws
     * IllegalStateException.
     */
    private void validateDelayEnabled() {
        if (!delay) {
            throw new IllegalStateException("Can't access delayRetries in a non delay " + ThrottlingResponse.class.getName());
        }
    }
}
