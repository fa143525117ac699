/*
 * Profile with local queues and zero object-store backups; every call returns the same
 * LocalClusterQueueConfiguration instance.
 */
package com.garletia.mule.cluster.config;

public class PerformanceStoreProfile implements ClusterStoreProfile {

    private ClusterQueueConfiguration localClusterQueueConfiguration = new LocalClusterQueueConfiguration();

    @Override
    public ClusterQueueConfiguration getQueueConfiguration() {
        return localClusterQueueConfiguration;
    }

    @Override
    public int getObjectStoreNumberOfBackups() {
        return 0;
    }
}
