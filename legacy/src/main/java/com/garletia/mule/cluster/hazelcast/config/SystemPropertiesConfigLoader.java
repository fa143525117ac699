/*
 * Supplies the JVM system properties as the cluster property source, so cluster settings can be
 * given as -D flags. Its constants hold property keys and the default multicast group and port
 * that HazelcastPropertiesConfig falls back on.
 */
package com.garletia.mule.cluster.hazelcast.config;

import java.util.Properties;

public class SystemPropertiesConfigLoader
{
    public static final String HAZELCAST_TIME_BETWEEN_MIGRATION_TASK = "hazelcast.partition.migration.interval";
    public static final String HAZELCAST_MANAGEMENT_CENTER_URL = "mule.cluster.managementcenterurl";
    public static final String HAZELCAST_DEFAULT_MULTICAST_GROUP = "224.2.2.3";
    public static final String HAZELCAST_DEFAULT_MULTICAST_PORT = "54327";
    public static final String DISASTER_RECEVERY_FEATURE = "mule.cluster.disasterrecovery";
    public static final String DISASTER_RECOVERY_GROUPS = "mule.cluster.disasterrecoverygroup";

    public SystemPropertiesConfigLoader()
    {
    }

    /**
     * System.getProperties returns the live properties object, not a copy, so changes made through
     * it affect the JVM.
     */
    public Properties load()
    {
        return System.getProperties();
    }
}
