/*
 * Attaches a JDBC-backed Hazelcast MapStore to the "*" map config, so maps under that pattern load
 * and store their entries through a JdbcMapStoreFactory. The short overload supplies
 * IdempotentTableNameTransformerStrategy and empty cluster properties, then delegates to the full
 * overload.
 */
package com.garletia.mule.runtime.module.cluster.internal.config.persistence;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.garletia.mule.runtime.module.cluster.api.persistence.query.IdempotentTableNameTransformerStrategy;
import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStoreFactory;

import java.util.Properties;

import org.mule.runtime.api.serialization.SerializationProtocol;

/**
 * Hazelcast configuration domain class for JDBC store configuration.
 */
public final class JdbcMapStoreConfigConfigurator
{

    private JdbcMapStoreConfigConfigurator()
    {
    }

    public static void configure(Config config, String jdbcUrl, String driverClassName, String username, String password, String queryStrategy, SerializationProtocol serializationProtocol, final String tableNameTransformerStrategy, final Properties clusterProperties)
    {
        // Targets the same "*" name under which MuleDistributedObjectConfigurator adds its default
        // map config.
        MapConfig mapConfig = config.getMapConfig("*");

        MapStoreConfig mapStoreConfig = new MapStoreConfig();
        mapStoreConfig.setEnabled(true);
        // A write delay of 0 makes the store write-through, so each map update is written to the
        // database as part of the operation rather than batched later.
        mapStoreConfig.setWriteDelaySeconds(0);
        // The factory receives all connection and strategy settings. The table-name strategy is
        // passed as a class name string.
        mapStoreConfig.setFactoryImplementation(new JdbcMapStoreFactory<>(jdbcUrl, driverClassName, username, password, queryStrategy, serializationProtocol, tableNameTransformerStrategy, clusterProperties));

        mapConfig.setMapStoreConfig(mapStoreConfig);
    }

    public static void configure(Config config, String jdbcUrl, String driverClassName, String username, String password, String queryStrategy, SerializationProtocol serializationProtocol)
    {
        // Empty Properties means the data source sees none of the c3p0 or factory-class keys, so
        // all of their defaults apply.
        configure(config, jdbcUrl, driverClassName, username, password, queryStrategy, serializationProtocol, IdempotentTableNameTransformerStrategy.class.getName(), new Properties());
    }
}
