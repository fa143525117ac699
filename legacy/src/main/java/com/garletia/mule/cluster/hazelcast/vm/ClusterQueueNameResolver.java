package com.garletia.mule.cluster.hazelcast.vm;

/**
 * Resolves queue names for the cluster
 */
public interface ClusterQueueNameResolver
{
    /**
     *
     * @param queueName a queue name
     * @return a string with the full cluster queue name which is necessary for
     * hazelcast
     */
    public String resolveQueueName(String queueName);
}
