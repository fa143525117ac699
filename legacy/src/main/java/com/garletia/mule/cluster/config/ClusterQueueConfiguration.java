/*
 * States whether queues are distributed and, if they are, how many backups to keep.
 */
package com.garletia.mule.cluster.config;

public interface ClusterQueueConfiguration {

    public boolean useDistributedQueues();

    public int getNumberOfBackups();
}
