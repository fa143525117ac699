package com.garletia.mule.throttling.v2.api;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A span of time with a start time, within which throttling counts the served requests.
 */
public interface TimeFrame extends Serializable {
    /**
     * Operations a Sentinel uses to roll frames and report time left.
     */
    boolean hasFinished();

    long timeUntilNextTimeFrame();

    long getTimeFrameInMillis();

    TimeFrame next();

    DateTime startTime();

    boolean contains(DateTime dateTime);
}
