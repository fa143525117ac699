/*
 * Runs on every cluster member, sent by the algorithm's fixed-rate task through
 * executeOnAllMembers, to start a new time frame. It looks up the MuleContext and algorithm by id
 * in the Hazelcast user context, lets the primary polling node re-register as quota manager, then
 * clears the algorithm's empty-quota flag so it may ask for quota again.
 */
package com.garletia.mule.throttling.builder.cluster;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import java.io.Serializable;

import org.mule.api.MuleContext;

/**
 * {@link Runnable} that resets the time frame for the {@link FixedTimeFrameQuotaDistributionThrottlingAlgorithm}
 */
public class ResetTimeFrameRunnable implements Runnable, HazelcastInstanceAware, Serializable
{

    private String algorithmId;
    private String contextId;
    /**
     * Not serialized; Hazelcast sets it on the receiving member through setHazelcastInstance
     * before run uses it.
     */
    private transient HazelcastInstance hazelcastInstance;

    public ResetTimeFrameRunnable(String algorithmId, String contextId)
    {
        this.algorithmId = algorithmId;
        this.contextId = contextId;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance)
    {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void run()
    {
        MuleContext muleContext = (MuleContext) hazelcastInstance.getUserContext().get(contextId);

        HazelcastManager manager = (HazelcastManager) muleContext.getRegistry().get("_muleHazelcastManager");

        FixedTimeFrameQuotaDistributionThrottlingAlgorithm algorithm = (FixedTimeFrameQuotaDistributionThrottlingAlgorithm)
                hazelcastInstance.getUserContext().get(algorithmId);
        String quotaManagerMapKey = algorithmId + FixedTimeFrameQuotaDistributionThrottlingAlgorithm.QUOTA_MANAGER_MAP_KEY_SUFFIX;

        // Keeps the quota manager entry on the current primary node; registerQuotaManager writes
        // only when the stored id differs.
        if (manager.isPrimaryPollingInstance())
        {
            String nodeUuid = hazelcastInstance.getCluster().getLocalMember().getUuid();
            FixedTimeFrameQuotaDistributionThrottlingAlgorithm.registerQuotaManager(hazelcastInstance,
                quotaManagerMapKey, nodeUuid);
        }

        // Null when this member holds no algorithm under that id, for example after dispose
        // removed it.
        if (algorithm != null)
        {
            algorithm.resetTimeFrame();
        }
    }
}
