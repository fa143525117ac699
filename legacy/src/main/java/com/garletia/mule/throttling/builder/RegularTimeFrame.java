/*
 * Tracks a repeating time window of fixed length, aligned to a start date and reading the time
 * from a clock. Construction moves the start onto the window that contains the current time.
 * isCurrentTimeInsideTimeFrame moves the start forward whenever a window has passed.
 * timeUntilNextTimeFrame reports how long the current window still runs.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.Period;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SystemClock;

import org.joda.time.DateTime;

public class RegularTimeFrame implements TimeFrame, com.garletia.mule.throttling.algorithm.TimeFrame {

    private final Clock clock;
    /**
     * The start moves only in whole periods from the date given at construction.
     */
    private DateTime initialTime;
    private final Period period;

    private RegularTimeFrame(Clock clock, DateTime startDate, Period period) {
        this.clock = clock;
        this.initialTime = startDate;
        this.period = period;
        sanitizeInitialTimeWithRenewalPeriod();
    }


    public RegularTimeFrame(DateTime startDate, Period period) {
        this(new SystemClock(), startDate, period);
    }


    public boolean isCurrentTimeInsideTimeFrame() {
        long currentTime = clock.now().getMillis();
        // Once a full period has passed, the start jumps to the window that holds now and false is
        // returned for this call only. The next call within that window returns true.
        if (currentTime - initialTime.getMillis() >= getPeriod().getDurationTimeInMillis()) {
            updateTimeFrameInitialTime(currentTime);
            return false;
        }
        return true;
    }

    private void sanitizeInitialTimeWithRenewalPeriod() {
        long currentTime = clock.now().getMillis();
        long renewalTimeInMillis = initialTime.getMillis();
        if (renewalTimeInMillis > currentTime) {
            // A future start is pulled back by enough whole periods to land at or before now.
            // Example: with period 1000 and start now+2500, ceil(2.5) is 3 steps, so the start
            // becomes now-500.
            renewalTimeInMillis = (long) (renewalTimeInMillis - Math.ceil((double)(renewalTimeInMillis - currentTime) / getPeriod().getDurationTimeInMillis()) * getPeriod().getDurationTimeInMillis());
            initialTime = new DateTime(renewalTimeInMillis);
        } else {
            updateTimeFrameInitialTime(currentTime);
        }
    }


    private void updateTimeFrameInitialTime(long currentTime) {
        long newInitialTime = initialTime.getMillis();
        // A past start is pushed forward by whole periods without passing now. Example: with
        // period 1000 and start now-2500, floor(2.5) is 2 steps, so the start becomes now-500.
        newInitialTime = (long) (newInitialTime + (Math.floor((double)(currentTime - newInitialTime) / getPeriod().getDurationTimeInMillis()) * getPeriod().getDurationTimeInMillis()));
        initialTime = new DateTime(newInitialTime);
    }

    public long timeUntilNextTimeFrame() {
        long currentTime = clock.now().getMillis();
        long initialTime = this.initialTime.getMillis();
        
        // a negative remainder means the frame has already elapsed; it is folded back into the period
        long frameRemaining = getPeriod().getDurationTimeInMillis() - (currentTime - initialTime);
        
        // Example: period 1000, elapsed 1300 gives remainder -300, then floorMod(-300, 1000) = 700.
        return (frameRemaining >= 0)?frameRemaining:Math.floorMod(frameRemaining, getPeriod().getDurationTimeInMillis());
    }

    public long getTimeFrameInMillis() {
        return getPeriod().getDurationTimeInMillis();
    }

    public Period getPeriod() {
        return period;
    }


    @Override
    public String toString() {
        return "{" +
                "periodInMillis=" + getPeriod().getDurationTimeInMillis() +
                ", timeUntilNextTimeFrame=" + timeUntilNextTimeFrame()  +
                '}';
    }

}
