/*
 * Tracks running flows, exception strategies and async blocks with three counters, each raised by
 * its start call and lowered by its end call; finished once no counter is positive.
 */
package com.garletia.mule.debugger.server;

public class MessageNotificationsStatus {

    private int flowCounter = 0;
    private int exceptionStrategyCounter = 0;
    private int asyncCounter = 0;

    public void asyncStarted() {
        asyncCounter++;
    }

    public void asyncEnded() {
        asyncCounter--;
    }

    public void flowStarted() {
        flowCounter++;
    }

    public void flowEnded() {
        flowCounter--;
    }

    public void exceptionStrategyEnded() {
        exceptionStrategyCounter--;
    }

    public void exceptionStrategyStarted() {
        exceptionStrategyCounter++;
    }

    /**
     * Uses <= 0, so a fresh instance, or unmatched end calls, still reports finished.
     */
    public boolean isFinish() {
        return exceptionStrategyCounter <= 0 && flowCounter <= 0 && asyncCounter <= 0;
    }
}
