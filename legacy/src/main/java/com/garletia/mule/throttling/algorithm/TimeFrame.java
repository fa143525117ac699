package com.garletia.mule.throttling.algorithm;

public interface TimeFrame
{

    /**
     * Will return {@code true} when the current time is still inside the
     * time frame that starts at the renewal date.
     */
    public boolean isCurrentTimeInsideTimeFrame();

    /**
     * Milliseconds until the next frame begins.
     */
    public long timeUntilNextTimeFrame();
}
