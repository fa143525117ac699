/*
 * Builds the quota and frame for throttling shared across nodes. Each node keeps its local slice
 * in a LocalQuotaStore. A PercentageQuotaFormula over the SharedQuotaStore gives the slice it
 * should expect, and a DistributedQuota ties the local and shared stores together using the
 * subclass's executor. timeFrame corrects the builder clock with the shared clock, installs it as
 * the atomic clock, takes the start time from shared memory and caches the resulting frame.
 * Subclasses provide the shared store, shared clock and executor, and a state is resumed only from
 * a DistributedState.
 */
package com.garletia.mule.throttling.v2.builder;

import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.persistence.state.DistributedState;
import com.garletia.mule.throttling.v2.quota.DistributedQuota;
import com.garletia.mule.throttling.v2.quota.Quota;
import com.garletia.mule.throttling.v2.quota.formula.PercentageQuotaFormula;
import com.garletia.mule.throttling.v2.quota.formula.QuotaFormula;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;
import com.garletia.mule.throttling.v2.statistics.StatisticsFormula;
import com.garletia.mule.throttling.v2.statistics.factory.EstimatedStatisticsFormulaFactory;
import com.garletia.mule.throttling.v2.statistics.factory.StatisticsFormulaFactory;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.clock.SharedClock;
import com.garletia.mule.throttling.v2.time.factory.FixedTimeFrameFactory;
import com.garletia.mule.throttling.v2.time.factory.TimeFrameFactory;

import java.util.concurrent.ScheduledExecutorService;

import org.joda.time.DateTime;

public abstract class SharedSentinelBuilder<T extends SentinelBuilder<T>> extends SentinelBuilder<T> {
    private final StatisticsFormulaFactory statisticsFactory = new EstimatedStatisticsFormulaFactory();
    private TimeFrame timeFrame;
    /**
     * Stays 0 unless distributionPercentage is called.
     */
    protected double percentage;

    public SharedSentinelBuilder(Identity identity) {
        super(identity);
    }

    public T distributionPercentage(double percentage) {
        this.percentage = percentage;
        return (T) this;
    }

    @Override
    protected Quota quota() {
        SharedQuotaStore sharedQuotaStore = quotaSharedMemory();
        QuotaFormula quotaFormula = new PercentageQuotaFormula(identity, percentage, sharedQuotaStore);

        // The identity is registered in the shared store with its clamped global availability, its
        // maximum and a frame from the uncorrected clock before any local quota is read. build
        // calls quota() before timeFrame(), so the clock has not yet been corrected here.
        sharedQuotaStore.identify(identity, globalAvailableQuota(), maximumRequestsPerPeriod, nonCorrectedTimeFrame());

        long localServed;
        long localQuota;
        if (existValidKnownState()) {
            DistributedState state = (DistributedState) lastKnownState;
            // Resumed local counts are used as stored; only the global figure is clamped.
            localServed = state.localServed();
            localQuota = state.localQuota();
        } else {
            localServed = 0;
            // Without a valid state, the shared store settles the local quota, starting from the
            // formula's expected share.
            localQuota = sharedQuotaStore.quota(identity, quotaFormula.expectedQuota());
        }

        LocalQuotaStore localQuotaStore = new LocalQuotaStore(localServed, localQuota);

        StatisticsFormula statisticsFormula = statisticsFactory.createWith(identity, localQuotaStore, sharedQuotaStore, quotaFormula);
        return new DistributedQuota(identity, localQuotaStore, sharedQuotaStore, quotaFormula, statisticsFormula, executorService());
    }

    @Override
    public TimeFrame timeFrame() {
        // Only the first call corrects the clock; later calls return the cached frame unchanged.
        if (timeFrame == null) {
            // Correct the clock with the shared clock and make it the atomic one
            Clock correctedClock = this.clock.correctWith(sharedClock().clock());
            // clock() also resets startTime to the corrected clock's current time, which
            // startTime() falls back to when there is no valid state.
            this.clock(correctedClock);
            Clock.setAtomic(this.clock);

            // Shared memory receives the local candidate start time and returns the start time to
            // use.
            DateTime sharedMemoryStartTime = quotaSharedMemory().startTime(identity, startTime());
            timeFrame = timeFrameFactory(sharedMemoryStartTime).createCurrentWith(period);
        }
        return timeFrame;
    }

    @Override
    protected TimeFrameFactory timeFrameFactory(DateTime startTime) {
        return new FixedTimeFrameFactory(clock, startTime);
    }

    @Override
    protected boolean lastKnownStateMatchesExpectedType() {
        return lastKnownState instanceof DistributedState;
    }

    protected abstract SharedQuotaStore quotaSharedMemory();

    protected abstract SharedClock sharedClock();

    protected abstract ScheduledExecutorService executorService();

    private TimeFrame nonCorrectedTimeFrame() {
        return timeFrameFactory(startTime()).createCurrentWith(period);
    }

    private long globalAvailableQuota() {
        long globalQuota;
        if (existValidKnownState()) {
            DistributedState state = (DistributedState) lastKnownState;
            globalQuota = state.globalAvailable();
        } else {
            globalQuota = maximumRequestsPerPeriod;
        }

        // For example, a stored global availability of 120 with a maximum of 100 becomes 100, and
        // -3 becomes 0.
        globalQuota = ensureInBounds(globalQuota);

        return globalQuota;
    }
}
