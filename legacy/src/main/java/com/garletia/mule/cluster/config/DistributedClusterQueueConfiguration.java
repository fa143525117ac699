/*
 * Queue configuration that always reports distributed queues, with a backup count fixed when it is
 * constructed.
 */
package com.garletia.mule.cluster.config;

public class DistributedClusterQueueConfiguration implements ClusterQueueConfiguration {

    private final int numberOfBackups;

    public DistributedClusterQueueConfiguration(int numberOfBackups) {
        this.numberOfBackups = numberOfBackups;
    }

    /**
     * The default keeps one backup, and ReliabileStoreProfile uses it.
     */
    public static DistributedClusterQueueConfiguration createDefaultConfiguration() {
        return new DistributedClusterQueueConfiguration(1);
    }

    @Override
    public boolean useDistributedQueues() {
        return true;
    }

    @Override
    public int getNumberOfBackups() {
        return numberOfBackups;
    }
}
