/*
 * Supplies the queue configuration and the object store backup count.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

public interface ClusterStoreProfile {

  ClusterQueueConfiguration getQueueConfiguration();

  int getObjectStoreNumberOfBackups();
}
