/*
 * Holds cluster-related property names and multicast default values, and load hands back the JVM
 * system properties for the caller to read them from.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import java.util.Properties;

/**
 * Extracts Cluster properties from JVM settings.
 */
public class SystemPropertiesConfigLoader
{

    public static final String HAZELCAST_TIME_BETWEEN_MIGRATION_TASK = "hazelcast.partition.migration.interval";
    public static final String HAZELCAST_MANAGEMENT_CENTER_URL = "mule.cluster.managementcenterurl";
    /**
     * Unlike the neighbouring constants, this one and the next hold values rather than property
     * names.
     */
    public static final String HAZELCAST_DEFAULT_MULTICAST_GROUP = "224.2.2.3";
    public static final String HAZELCAST_DEFAULT_MULTICAST_PORT = "54327";
    public static final String DISASTER_RECEVERY_FEATURE = "mule.cluster.disasterrecovery";
    public static final String DISASTER_RECOVERY_GROUPS = "mule.cluster.disasterrecoverygroup";

    public SystemPropertiesConfigLoader()
    {

    }

    public Properties load()
    {
        // Returns the live JVM properties object, not a copy, so any change a caller makes is seen
        // JVM-wide.
        return System.getProperties();
    }
}
