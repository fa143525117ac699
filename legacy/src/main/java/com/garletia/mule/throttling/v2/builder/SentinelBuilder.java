/*
 * Collects throttling settings through fluent setters that return T, so subclass chains keep their
 * own type, and then build assembles a Sentinel from the subclass's quota() and timeFrame(). A
 * last known state lets a new instance resume its counts, but only when existValidKnownState
 * holds: the state is not empty, it is of the type the subclass expects, and its frame contains
 * the start of the frame that is current for the configured start time. When scheduledPersistence
 * has been called, build also starts a ScheduledStateRecorder on the configuration's scheduler.
 * requests must be called before build, because the validity check and the quotas read period and
 * maximumRequestsPerPeriod.
 */
package com.garletia.mule.throttling.v2.builder;

import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.PersistenceConfiguration;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.persistence.recorder.ScheduledStateRecorder;
import com.garletia.mule.throttling.v2.persistence.recorder.StateRecorder;
import com.garletia.mule.throttling.v2.persistence.state.EmptyState;
import com.garletia.mule.throttling.v2.persistence.state.State;
import com.garletia.mule.throttling.v2.quota.Quota;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SystemClock;
import com.garletia.mule.throttling.v2.time.factory.TimeFrameFactory;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public abstract class SentinelBuilder<T extends SentinelBuilder<T>> {
    protected static final Logger LOGGER = LogManager.getLogger(SentinelBuilder.class);

    protected Identity identity;

    protected Clock clock;
    protected long maximumRequestsPerPeriod;
    protected Period period;
    private DateTime startTime;
    private Period persistencePeriod;
    private PersistenceConfiguration persistence;
    protected StateRecorder recorder;
    protected State lastKnownState;
    protected boolean shouldPersist;

    public SentinelBuilder(Identity identity) {
        this.identity = identity;
        // A SystemClock is the default, and installing it also sets startTime to its current time.
        clock(new SystemClock());
        // EmptyState means there is nothing to resume.
        lastKnownState = new EmptyState();
        shouldPersist = false;
    }

    public T clock(Clock clock) {
        this.clock = clock;
        // Any clock call overwrites an earlier startingAt with the new clock's current time, so
        // call startingAt after clock.
        startingAt(this.clock.now());
        // The cast relies on T being the concrete subclass.
        return (T) this;
    }

    /**
     * Will only be used if no known state exists or cannot be used in the computation of the current frame.
     *
     * @param startTime The beginning of the timeFrame that will affect throttling.
     * @return A builder of the timeFrame.
     */
    public T startingAt(DateTime startTime) {
        this.startTime = startTime;

        return (T) this;
    }

    public T requests(long maximumRequestsPerPeriod, Period period) {
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.period = period;

        return (T) this;
    }

    public void scheduledPersistence(Period everyXSeconds, PersistenceConfiguration persistence) {
        shouldPersist = true;
        persistencePeriod = everyXSeconds;
        this.persistence = persistence;
    }

    public Sentinel build() {
        // quota() runs first. A subclass may create and cache the frame inside it, and timeFrame()
        // then returns that same frame.
        Quota quota = quota();
        TimeFrame timeFrame = timeFrame();

        Sentinel algorithm = new Sentinel(identity, timeFrame, quota);
        if (shouldPersist) {
            // The recorder is kept in the field so that log can describe it.
            recorder = new ScheduledStateRecorder(algorithm, persistencePeriod, persistence.scheduler(), persistence.memory()).start();
        }

        log(algorithm);
        return algorithm;
    }

    public T lastKnownState(@Nonnull State state) {
        if (state == null) {
            // Absence of state must be expressed with EmptyState, never with null.
            throw new IllegalArgumentException("State cannot be null, use EmptyState.");
        }
        this.lastKnownState = state;
        return (T) this;
    }

    protected DateTime startTime() {
        if (existValidKnownState()) {
            return lastKnownState.frameStartTime();
        } else {
            return startTime;
        }
    }

    protected boolean existValidKnownState() {
        if (lastKnownState instanceof EmptyState || !lastKnownStateMatchesExpectedType()) {
            return false;
        }
        // For example, with a stored frame starting at t and a period p, a current frame starting
        // at t keeps the state, while one starting at t+p no longer falls inside the stored frame
        // and the state is ignored.
        TimeFrame currentConfigured = timeFrameFactory(startTime).createCurrentWith(period);
        TimeFrame lastKnownFrame = timeFrameFactory(lastKnownState.frameStartTime()).createWith(period);

        return lastKnownFrame.contains(currentConfigured.startTime());
    }

    protected long ensureInBounds(long variable) {
        // Clamps into 0..maximumRequestsPerPeriod: with a maximum of 100, -5 becomes 0 and 150
        // becomes 100.
        if (variable < 0) {
            variable = 0;
        }
        return Math.min(variable, maximumRequestsPerPeriod);
    }

    protected abstract boolean lastKnownStateMatchesExpectedType();

    protected abstract TimeFrame timeFrame();

    protected abstract Quota quota();

    protected abstract TimeFrameFactory timeFrameFactory(DateTime startTime);

    protected abstract String algorithmLogDescription(Sentinel algorithm);

    protected void log(Sentinel algorithm) {
        String description = "";
        // The extra lines are added only for settings that differ from the defaults.
        if (shouldPersist) {
            description = "\nPersistence configuration: " + recorder;
        }
        if (!(lastKnownState instanceof EmptyState)) {
            description += "\nLast known state: " + lastKnownState;
        }
        LOGGER.debug(algorithmLogDescription(algorithm) + description);
    }
}
