/*
 * Profile with distributed queues keeping one backup and one object-store backup; it returns the
 * same queue configuration instance each time.
 */
package com.garletia.mule.cluster.config;

public class ReliabileStoreProfile implements ClusterStoreProfile {

    private ClusterQueueConfiguration defaultClusterQueueConfiguration = DistributedClusterQueueConfiguration.createDefaultConfiguration();

    @Override
    public ClusterQueueConfiguration getQueueConfiguration() {
        return defaultClusterQueueConfiguration;
    }

    @Override
    public int getObjectStoreNumberOfBackups() {
        return 1;
    }
}
