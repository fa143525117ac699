/*
 * Runs on a cluster member to hand out part of a fixed time frame quota. The sender fills in the
 * algorithm id, the Mule context id, the time frame, the maximum and the amount wanted, and
 * Hazelcast injects the executing member's instance before call(). call() finds that member's
 * FixedTimeFrameQuotaDistributionThrottlingAlgorithm in the instance's user context, or creates
 * one, and asks it for the amount. The algorithm and the Mule context are shared with that member
 * through the user context under their ids.
 */
package com.garletia.mule.throttling.builder.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.builder.TimeFrame;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.mule.api.MuleContext;

/**
 * Cluster callback designed to give some of the quota amount in a {@link FixedTimeFrameQuotaDistributionThrottlingAlgorithm} to a node.
 */
public class DistributedFixedTimeFrameAlgorithmGetQuotaCallable implements Serializable, Callable<Long>, HazelcastInstanceAware
{

    /**
     * Key under which the algorithm is looked up in the Hazelcast user context of the member that
     * runs this callable.
     */
    private final String algorithmId;
    private final String contextId;
    private final TimeFrame timeFrame;
    private final long maximumRequestsPerPeriod;
    private final long quota;
    /**
     * Not serializable
     */
    private transient HazelcastInstance hazelcastInstance;

    public DistributedFixedTimeFrameAlgorithmGetQuotaCallable(String algorithmId, String contextId, TimeFrame timeFrame, long maximumRequestsPerPeriod, long quota)
    {
        this.algorithmId = algorithmId;
        this.contextId = contextId;
        this.timeFrame = timeFrame;
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.quota = quota;
    }

    @Override
    public Long call() throws Exception
    {

        // This first look-up is not synchronized; the class lock is taken only when no algorithm
        // is registered yet.
        FixedTimeFrameQuotaDistributionThrottlingAlgorithm algorithm = (FixedTimeFrameQuotaDistributionThrottlingAlgorithm) hazelcastInstance.getUserContext().get(algorithmId);
        if (algorithm == null)
        {
            synchronized (FixedTimeFrameQuotaDistributionThrottlingAlgorithm.class)
            {
                MuleContext muleContext = (MuleContext) hazelcastInstance.getUserContext().get(contextId);
                HazelcastManager manager = (HazelcastManager) muleContext.getRegistry().get("_muleHazelcastManager");
                // Looked up again under the lock, because another call on this member may have
                // created the algorithm while this one waited.
                algorithm = (FixedTimeFrameQuotaDistributionThrottlingAlgorithm) hazelcastInstance.getUserContext().get(algorithmId);
                if (algorithm == null)
                {
                    algorithm = FixedTimeFrameQuotaDistributionThrottlingAlgorithm.createDistributedAlgorithm(algorithmId, contextId, timeFrame, maximumRequestsPerPeriod, manager);
                    // A newly created algorithm has its quota refilled before the first amount is
                    // taken from it.
                    algorithm.resetAvailableQuota();
                }
            }
        }
        long availableQuota = algorithm.getQuota(quota);
        return availableQuota;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance)
    {
        this.hazelcastInstance = hazelcastInstance;
    }
}
