/*
 * Registers Hazelcast settings for wildcard-named distributed objects on a caller-owned Config. It
 * adds a catch-all map and a catch-all queue that carry the caller's backup settings, a
 * gateway-policies map pattern with no backup values of its own, and a fixed thread pool size for
 * executors named from the throttling template. configure applies these four steps to the same
 * Config in turn.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.ExecutorConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.QueueConfig;

/**
 * Hazelcast Distributed objects configuration.
 */
public class MuleDistributedObjectConfigurator
{

    /**
     * Passed to String.format, but it has no format specifier, so the result is this text
     * unchanged and the "*" argument has no effect.
     */
    public static final String HAZELCAST_GW_MAPS_PREFIX = "gateway-policies-map-*";
    /**
     * The %s is replaced with "*", giving throttling-algorithm-execution-*, a pattern that covers
     * every executor name built from this template.
     */
    public static final String THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID_TEMPLATE = "throttling-algorithm-execution-%s";


    public void configure(Config config, boolean readBackupData, Integer backupCount)
    {
        configureDistributedMaps(config, readBackupData, backupCount);
        configureGatewayPoliciesMaps(config);
        configureDistributedQueues(config, backupCount);
        configureDistributedThrottlingExecutorService(config);
    }

    private void configureDistributedThrottlingExecutorService(final Config config)
    {
        ExecutorConfig throttlingExecutionConfig =
            config.getExecutorConfig(THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID_TEMPLATE.replace("%s", "*"));

        // Sets 100 threads on the executor config looked up under the wildcard name.
        throttlingExecutionConfig.setPoolSize(100);
    }

    private void configureDistributedMaps(Config config, boolean readBackupData, Integer backupCount)
    {
        // The name "*" makes this entry apply to any map name that no more specific pattern
        // matches. backupCount is unboxed into setBackupCount, so a null value throws
        // NullPointerException.
        MapConfig defaultMapConfig = new MapConfig();
        defaultMapConfig.setName("*");
        defaultMapConfig.setReadBackupData(readBackupData);
        defaultMapConfig.setBackupCount(backupCount);
        config.addMapConfig(defaultMapConfig);
    }

    /**
     *
     * @param config Hazelcast configuration
     */
    private void configureDistributedQueues(Config config, Integer backupCount)
    {
        // Catch-all queue entry with the same backup count as the maps. A null backupCount also
        // fails here on unboxing.
        QueueConfig defaultQueueConfig = new QueueConfig();
        defaultQueueConfig.setName("*");
        defaultQueueConfig.setBackupCount(backupCount);
        config.addQueueConfig(defaultQueueConfig);
    }

    private void configureGatewayPoliciesMaps(Config config)
    {
        MapConfig gatewayPoliciesMapConfig = new MapConfig();
        gatewayPoliciesMapConfig.setName(String.format(HAZELCAST_GW_MAPS_PREFIX, "*"));
        config.addMapConfig(gatewayPoliciesMapConfig);
    }
}
