/*
 * Pairs a queue configuration with the backup count for cluster object stores.
 */
package com.garletia.mule.cluster.config;

public interface ClusterStoreProfile {

    ClusterQueueConfiguration getQueueConfiguration();

    int getObjectStoreNumberOfBackups();
}
