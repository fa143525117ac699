package com.garletia.mule.runtime.module.cluster.internal.vm;

/**
 * Resolves queue name based on the current cluster id
 */
public interface ClusterQueueNameResolver {

  /**
   * Resolves queue name based on the current cluster id
   *
   * @param queueName the queue name to resolve
   * @return the resolved queue name
   */
  String resolveQueueName(String queueName);
}
