/*
 * Lets a node serve requests from quota it reserves in chunks from a cluster-wide shared store,
 * while a local store counts served requests and reserved quota. Before each request,
 * aboutToQuery() decides whether to reserve more: synchronously when the local reservation is used
 * up, or in the background when it is close to running out. requestQuota() either grows the local
 * quota or marks the cluster as exhausted, and after that aboutToQuery stops asking.
 * frameHasBeenReset() clears the local counters and reserves again for the new frame.
 */
package com.garletia.mule.throttling.v2.quota;

import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.persistence.state.DistributedState;
import com.garletia.mule.throttling.v2.persistence.state.State;
import com.garletia.mule.throttling.v2.quota.formula.QuotaFormula;
import com.garletia.mule.throttling.v2.quota.store.LocalQuotaStore;
import com.garletia.mule.throttling.v2.quota.store.SharedQuotaStore;
import com.garletia.mule.throttling.v2.statistics.StatisticsBuilder;
import com.garletia.mule.throttling.v2.statistics.StatisticsFormula;
import com.garletia.mule.throttling.v2.statistics.ThrottlingStatistics;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link DistributedQuota} represents a shared quota between different {@link Sentinel}
 * instances running at cluster.
 *
 * The {@link SharedQuotaStore} is responsible for maintaining the shared
 * quota between the members of the cluster. In order for a node to execute
 * a query it has to retrieve previously a reserved amount of quota.
 *
 * The decision of how much quota to reserve at the propagation time is delegated
 * to the {@link QuotaFormula} collaborator.
 */
public class DistributedQuota implements Quota<DistributedQuota>
{

    private static final Logger LOGGER = LogManager.getLogger(DistributedQuota.class);

    private final Identity identity;
    private final LocalQuotaStore localStore;
    private final SharedQuotaStore sharedStore;
    private final ScheduledExecutorService executorService;
    private final QuotaFormula formula;
    private final StatisticsFormula statisticsFormula;
    /**
     * Allows at most one background reservation at a time. aboutToQuery sets it with
     * compareAndSet, and it is cleared when that task ends or fails to be scheduled.
     */
    private final AtomicBoolean advanceRequestInFlight = new AtomicBoolean(false);

    public DistributedQuota(Identity identity,
                            LocalQuotaStore localStore,
                            SharedQuotaStore sharedStore,
                            QuotaFormula formula,
                            StatisticsFormula statisticsFormula,
                            ScheduledExecutorService executorService)
    {
        this.identity = identity;
        this.localStore = localStore;
        this.sharedStore = sharedStore;
        this.executorService = executorService;
        this.formula = formula;
        this.statisticsFormula = statisticsFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributedQuota frameHasBeenReset()
    {
        // Both counters are zeroed before requestQuota, so the newly obtained quota is added to 0
        // rather than to the last frame's reservation.
        localStore.set().served(0);
        localStore.set().quota(0);
        LOGGER.debug("{} - Served requests and quota has been reset.", identity);
        requestQuota();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributedQuota aboutToQuery()
    {
        // Example: served 50 and quota 50, with quota still left in the cluster, means the local
        // reservation is spent, so the caller blocks on requestQuota before serving.
        if (outOfLocalQuota())
        {
            requestQuota();
        }
        else if (shouldRequestQuotaInAdvanced() && advanceRequestInFlight.compareAndSet(false, true))
        {
            //This will create the non blocking behaviour
            try
            {
                // The flag is taken only when an advance request is wanted. The task then runs on
                // the executor, so the caller continues without waiting.
                async(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            requestQuota();
                        }
                        finally
                        {
                            // Cleared in finally, so a failed reservation still lets a later
                            // aboutToQuery schedule another one.
                            advanceRequestInFlight.set(false);
                        }
                    }
                });
            }
            catch (RuntimeException e)
            {
                // If scheduling itself throws, for example because the executor rejects the task,
                // the flag is released so advance requests are not blocked for good, and the error
                // is passed on.
                advanceRequestInFlight.set(false);
                throw e;
            }
        }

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
        return new StatisticsBuilder()
                .availableQuota(statisticsFormula.availableQuota())
                .maxRequests(sharedStore.maxRequestsPerPeriod(identity));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public State currentStateGiven(ThrottlingStatistics statistics, TimeFrame inCurrentFrame)
    {
        // The statistics argument is not used. Global figures come from the shared store and the
        // local served count and quota from the local store, each read separately.
        long globalAvailableQuota = sharedStore.availableQuota(identity);
        long maxRequestsPerPeriod = sharedStore.maxRequestsPerPeriod(identity);
        long clockOffset = sharedStore.clock().offset();
        return new DistributedState(identity,
                                    maxRequestsPerPeriod,
                                    localStore.servedRequests(),
                                    localStore.quota(),
                                    globalAvailableQuota,
                                    inCurrentFrame.startTime(),
                                    clockOffset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DistributedQuota serve()
    {
        localStore.add().served(1);
        return this;
    }

    @Override
    public void dispose()
    {
        sharedStore.dispose(identity);
    }

    private boolean shouldRequestQuotaInAdvanced()
    {
        // Requires quota still left in the cluster, the local store reporting that it is near its
        // limit, and at least one request already served.
        return localStore.quotaLeftInCluster() && localStore.approachingLimit() && localStore.servedRequests() > 0;
    }

    protected void async(Runnable closure)
    {
        executorService.schedule(closure, 0, TimeUnit.MILLISECONDS);
    }

    protected void requestQuota()
    {
        long expectedQuota = formula.expectedQuota();
        // Example: the formula expects 20 and the shared store grants 20, so a local quota of 50
        // grows to 70. A grant of 0 or less instead marks the cluster as out of quota, after which
        // outOfLocalQuota and shouldRequestQuotaInAdvanced both return false.
        long obtainedQuota = sharedStore.quota(identity, expectedQuota);
        LOGGER.debug("{} - RequestQuota - requested: {} - obtained: {}", identity, expectedQuota, obtainedQuota);
        if (obtainedQuota > 0)
        {
            localStore.add().quota(obtainedQuota);
        }
        else
        {
            localStore.set().noMoreQuotaLeftInCluster();
        }
    }

    protected boolean outOfLocalQuota()
    {
        // Once the cluster is marked exhausted, a spent local quota no longer triggers a
        // synchronous request.
        return localStore.servedRequests() == localStore.quota() && localStore.quotaLeftInCluster();
    }

}
