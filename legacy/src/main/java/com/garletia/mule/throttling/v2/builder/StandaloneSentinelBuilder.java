/*
 * Builds single-node throttling with either fixed frames, the default, or rolling frames. Fixed
 * frames pair a FixedTimeFrameFactory with a StandaloneQuota. Rolling frames pair a
 * RollingTimeFrameFactory, which ignores the start time, with a TimestampQuota that is handed the
 * cached frame cast to RollingTimeFrame. Only the served count is resumed from a StandaloneState,
 * clamped to 0..maximum.
 */
package com.garletia.mule.throttling.v2.builder;

import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.persistence.state.StandaloneState;
import com.garletia.mule.throttling.v2.quota.Quota;
import com.garletia.mule.throttling.v2.quota.StandaloneQuota;
import com.garletia.mule.throttling.v2.quota.TimestampQuota;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.time.factory.FixedTimeFrameFactory;
import com.garletia.mule.throttling.v2.time.factory.RollingTimeFrameFactory;
import com.garletia.mule.throttling.v2.time.factory.TimeFrameFactory;
import com.garletia.mule.throttling.v2.time.frame.RollingTimeFrame;

import org.joda.time.DateTime;

public class StandaloneSentinelBuilder extends SentinelBuilder<StandaloneSentinelBuilder> {
    private boolean usesFixedFrames;
    private TimeFrame timeFrame;

    public StandaloneSentinelBuilder(Identity identity) {
        super(identity);
        // Fixed frames are used unless withRollingFrame is called.
        usesFixedFrames = true;
    }

    public StandaloneSentinelBuilder withFixedFrame() {
        usesFixedFrames = true;
        return this;
    }

    public StandaloneSentinelBuilder withRollingFrame() {
        usesFixedFrames = false;
        return this;
    }

    @Override
    protected Quota quota() {
        long served = 0;
        long maxRequests = maximumRequestsPerPeriod;

        if (existValidKnownState()) {
            // This cast is reached only when existValidKnownState confirmed the state is a
            // StandaloneState.
            served = ((StandaloneState) lastKnownState).served();
        }
        // For example, a stored count of 120 with a maximum of 100 resumes as 100, so the frame
        // starts out exhausted.
        served = ensureInBounds(served);

        Quota quota;
        if (usesFixedFrames) {
            quota = new StandaloneQuota(identity, new LocalQuotaStore(served, maxRequests));
        } else {
            // Calling timeFrame() here creates and caches the frame, so build's later timeFrame()
            // call returns the same instance this quota holds.
            quota = new TimestampQuota(identity, (RollingTimeFrame) timeFrame(), new LocalQuotaStore(served, maxRequests));
        }
        return quota;
    }

    @Override
    public TimeFrame timeFrame() {
        if (timeFrame == null) {
            // The frame is cached, so switching between fixed and rolling frames after the first
            // call does not change it.
            timeFrame = timeFrameFactory(startTime()).createCurrentWith(period);
        }
        return timeFrame;
    }

    @Override
    protected TimeFrameFactory timeFrameFactory(DateTime startTime) {
        TimeFrameFactory factory;
        if (usesFixedFrames) {
            factory = new FixedTimeFrameFactory(clock, startTime);
        } else {
            // Rolling frames do not take the start time, so the start time from the state or from
            // startingAt does not reach this factory.
            factory = new RollingTimeFrameFactory(clock);
        }
        return factory;
    }

    @Override
    protected boolean lastKnownStateMatchesExpectedType() {
        return lastKnownState instanceof StandaloneState;
    }

    @Override
    protected String algorithmLogDescription(Sentinel algorithm) {
        return "Standalone Throttling/RateLimit algorithm created: " + algorithm;
    }
}
