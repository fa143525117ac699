/*
 * Strategy for producing the Hazelcast Config from a default config.
 */
package com.garletia.mule.cluster.hazelcast.config;

import com.hazelcast.config.Config;

public interface HazelcastConfig
{
    Config createConfig(Config clusterConfig);
}
