/*
 * Registers wildcard-named defaults for distributed maps, queues, gateway policy maps and
 * throttling executors on a Hazelcast Config. configure must be given the backup count and
 * read-backup flag, which apply only to the "*" map and queue configs.
 */
package com.garletia.mule.cluster.hazelcast.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.ExecutorConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.QueueConfig;

public class MuleDistributedObjectConfigurator {

    public static final String HAZELCAST_GW_MAPS_TEMPLATE = "gateway-policies-map-policies-%s";
    public static final String THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID_TEMPLATE = "throttling-algorithm-execution-%s";

    public void configure(Config clusterConfig, boolean readBackData, Integer backups) {
        configureDistributedMaps(clusterConfig, readBackData, backups);
        configureGatewayPoliciesMaps(clusterConfig);
        configureDistributedQueues(clusterConfig, backups);
        configureDistributedThrottlingExecutorService(clusterConfig);
    }

    /**
     * Every executor whose name matches the throttling pattern gets a pool of 100 threads.
     */
    private void configureDistributedThrottlingExecutorService(Config clusterConfig)
    {
        // replace("%s", "*") turns the template into a wildcard matching every throttling
        // executor name.
        ExecutorConfig executorConfig = clusterConfig.getExecutorConfig(THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID_TEMPLATE.replace("%s", "*"));
        executorConfig.setPoolSize(100);
    }

    /**
     * The "*" pattern covers every map that has no more specific map config.
     */
    private void configureDistributedMaps(Config clusterConfig, boolean readBackData, Integer backups) {
        MapConfig defaultMapConfig = new MapConfig();
        defaultMapConfig.setName("*");
        defaultMapConfig.setReadBackupData(readBackData);
        defaultMapConfig.setBackupCount(backups);
        clusterConfig.addMapConfig(defaultMapConfig);
    }

    /**
     * Queues take the same backup count as maps but have no read-backup setting.
     */
    private void configureDistributedQueues(Config clusterConfig, Integer backups) {
        QueueConfig defaultQueueConfig = new QueueConfig();
        defaultQueueConfig.setName("*");
        defaultQueueConfig.setBackupCount(backups);
        clusterConfig.addQueueConfig(defaultQueueConfig);
    }

    /**
     * This more specific pattern gets a fresh MapConfig, so the backup count and read-backup flag
     * given to "*" are not applied to gateway policy maps.
     */
    private void configureGatewayPoliciesMaps(Config clusterConfig) {
        MapConfig gatewayPoliciesMapConfig = new MapConfig();
        gatewayPoliciesMapConfig.setName(String.format(HAZELCAST_GW_MAPS_TEMPLATE, "*"));
        clusterConfig.addMapConfig(gatewayPoliciesMapConfig);
    }
}
