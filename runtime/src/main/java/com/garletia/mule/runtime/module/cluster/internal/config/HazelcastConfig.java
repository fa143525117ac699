package com.garletia.mule.runtime.module.cluster.internal.config;

import com.hazelcast.config.Config;

/**
 * Component that loads and apply cluster configuration to Hazelcast configuration.
 */
public interface HazelcastConfig {

  /**
   * Loads and apply user cluster configuration onto a hazelcast {@link Config}
   * 
   * @param serializationConfig the base {@link Config} instance to apply
   *        the cluster configuration to.
   * @return a {@link Config} instance.
   */
  Config createConfig(Config serializationConfig);
}
