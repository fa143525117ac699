/*
 * Counts requests served against a quota held in a local store, with no coordination beyond this
 * node. serve() increments the served count, and frameHasBeenReset() sets it back to 0 while
 * leaving the quota unchanged. statistics() reports quota minus served. aboutToQuery() does
 * nothing here but can be overridden: TimestampQuota uses it to discount expired requests from the
 * served count.
 */
package com.garletia.mule.throttling.v2.quota;

import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.persistence.state.StandaloneState;
import com.garletia.mule.throttling.v2.persistence.state.State;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.statistics.StatisticsBuilder;
import com.garletia.mule.throttling.v2.statistics.ThrottlingStatistics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link StandaloneQuota} represents a straight forward local quota.
 *
 * At construction time, a quota is configured and its value is initialized
 * at {@link LocalQuotaStore}.
 */
public class StandaloneQuota implements Quota<StandaloneQuota>
{

    private static final Logger LOGGER = LogManager.getLogger(StandaloneQuota.class);

    protected final Identity identity;
    protected final LocalQuotaStore localStore;

    public StandaloneQuota(Identity identity, LocalQuotaStore localStore)
    {
        this.identity = identity;
        this.localStore = localStore;
        localStore.set().quota(total());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StandaloneQuota frameHasBeenReset()
    {
        localStore.set().served(0);
        LOGGER.debug("{} - Served requests has been reset. Available quota: {}", identity, total());
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StandaloneQuota aboutToQuery()
    {
        return this;
    }

    @Override
    public long served()
    {
        return localStore.servedRequests();
    }

    @Override
    public long total()
    {
        return localStore.quota();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StatisticsBuilder statistics()
    {
        // Called first so that a subclass such as TimestampQuota discounts expired requests before
        // the figures are read. With a total of 10 and 4 served, the builder gets available 6 and
        // max 10.
        aboutToQuery();
        return new StatisticsBuilder()
                .availableQuota(total() - served())
                .maxRequests(total());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public State currentStateGiven(ThrottlingStatistics statistics, TimeFrame inCurrentFrame)
    {
        // Built from the statistics argument rather than the local store; StandaloneState then
        // derives served as maximum minus available.
        return new StandaloneState(identity, statistics.maximumAllowedRequests(), statistics.currentAvailableRequests(), inCurrentFrame.startTime());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StandaloneQuota serve()
    {
        localStore.add().served(1);
        return this;
    }

    @Override
    public void dispose()
    {
        //Nothing to be done
    }
}
