package com.garletia.mule.throttling.builder;

import java.io.Serializable;

/**
 * Contract that a {@link com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm} taking time into account
 * can ask for information about the current and the next time window, as done by
 * {@link RequestPerFixedTimeFrameThrottlingAlgorithm}.
 */
public interface TimeFrame extends Serializable
{
    /**
     * True while the current time stays in the same window; false means a new window has started.
     */
    boolean isCurrentTimeInsideTimeFrame();

    /**
     * Milliseconds left before the next window opens; used as the wait reported in statistics.
     */
    long timeUntilNextTimeFrame();

    long getTimeFrameInMillis();

}
