/*
 * Queue configuration for local queues; asking for its backup count throws, so callers must check
 * useDistributedQueues first.
 */
package com.garletia.mule.cluster.config;

public class LocalClusterQueueConfiguration implements ClusterQueueConfiguration {

    @Override
    public boolean useDistributedQueues() {
        return false;
    }

    @Override
    public int getNumberOfBackups() {
        throw new IllegalStateException("no backup configuration is allows for local queues"); // Not supported for local queues
    }
}
