/*
 * Runs on a Hazelcast cluster member as a serializable task that finds or lazily builds a shared
 * fixed-time-frame quota algorithm and returns the quota it grants. The task carries only ids and
 * settings; the algorithm and the Mule context are looked up by id in the member's user context.
 * Hazelcast injects the instance through setHazelcastInstance before call runs, and call depends
 * on it.
 */
package com.garletia.mule.throttling.builder.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.builder.TimeFrame;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.mule.api.MuleContext;

public class DistributedFixedTimeFrameAlgorithmGetQuoteCallable implements Serializable, Callable<Long>, HazelcastInstanceAware
{

    private final String algorithmId;
    private final String contextId;
    private final TimeFrame timeFrame;
    private final long maximumRequestsPerPeriod;
    private final long quote;
    /**
     * Transient because the instance cannot travel with the task; the receiving member supplies
     * its own.
     */
    private transient HazelcastInstance hazelcastInstance;


    public DistributedFixedTimeFrameAlgorithmGetQuoteCallable(String algorithmId, String contextId, TimeFrame timeFrame, long maximumRequestsPerPeriod, long quote)
    {
        this.algorithmId = algorithmId;
        this.contextId = contextId;
        this.timeFrame = timeFrame;
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.quote = quote;
    }

    @Override
    public Long call() throws Exception
    {
        // A null result means no algorithm has been built on this member yet.
        FixedTimeFrameQuotaDistributionThrottlingAlgorithm algorithm = (FixedTimeFrameQuotaDistributionThrottlingAlgorithm) hazelcastInstance.getUserContext().get(algorithmId);
        if (algorithm == null)
        {
            // Locks on the class so that concurrent tasks on one member build at most one
            // algorithm.
            synchronized (FixedTimeFrameQuotaDistributionThrottlingAlgorithm.class)
            {
                final MuleContext muleContext = (MuleContext) hazelcastInstance.getUserContext().get(contextId);
                final HazelcastManager manager = (HazelcastManager) muleContext.getRegistry().get("_muleHazelcastManager");
                // Read again inside the lock, since another thread may have built the algorithm
                // while this one waited.
                algorithm = (FixedTimeFrameQuotaDistributionThrottlingAlgorithm) hazelcastInstance.getUserContext().get(algorithmId);
                if (algorithm == null)
                {
                    algorithm = FixedTimeFrameQuotaDistributionThrottlingAlgorithm
                            .createDistributedAlgorithm(algorithmId, contextId, timeFrame, maximumRequestsPerPeriod, manager);
                    algorithm.resetAvailableQuota();
                }
            }
        }

        // Asks the algorithm how much of the requested quota it can grant.
        long availableQuote = algorithm.getQuota(quote);
        return availableQuote;
    }

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance)
    {
        this.hazelcastInstance = hazelcastInstance;
    }
}
