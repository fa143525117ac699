/*
 * Writes an INFO-level summary of a Hazelcast Config between ">>>" and "<<<" marker lines. The
 * summary covers the group and instance names, backup settings of the map config resolved for
 * "default", discovery mode, ports, interfaces, management center, quorum and JMX.
 */
package com.garletia.mule.cluster.hazelcast.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.ManagementCenterConfig;
import com.hazelcast.config.QuorumConfig;
import com.hazelcast.config.TcpIpConfig;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterConfigLogger {

    private static final Logger logger = LoggerFactory.getLogger(ClusterConfigLogger.class);

    /**
     * Only reads the config and never changes it, so it can be called at any point after the
     * config is built.
     */
    public void log(Config config) {
        logger.info("Mule cluster setup properties >>>");

        logClusterIds(config);

        logReadBackupDataConfiguration(config);

        logClusterServersDiscoveryMode(config);

        logClusterPortUsage(config);

        logNetworkInterfaceUsage(config);

        logDataBackupCount(config);

        logManagementCenterConfiguration(config);

        logQuorumConfiguration(config);

        logJMXConfig(config);

        logger.info("Mule cluster setup properties <<<");
    }

    private void logClusterPortUsage(Config config) {
        logger.info(String.format("Using port %s for inbound connections", config.getNetworkConfig().getPort()));
        logger.info(String.format("Inbound request port autoincrement is %s", config.getNetworkConfig().isPortAutoIncrement() ? "enabled" : "disabled"));

        // A null outbound port collection is reported as random port use. Otherwise every
        // configured outbound port entry is printed.
        if(config.getNetworkConfig().getOutboundPorts() == null)
        {
            logger.info(String.format("Using random port for outobund connections"));
        }
        else
        {
            logger.info(String.format("Using port/s %s for outbound connections", Arrays.toString(config.getNetworkConfig().getOutboundPorts().toArray())));
        }
    }

    private void logClusterIds(Config config) {
        logger.info("Cluster id: " + config.getGroupConfig().getName());
        logger.info("Cluster node id: " + config.getInstanceName());
    }

    /**
     * Logs nothing when the management center is disabled; when enabled, a missing URL is printed
     * as "URL NOT SET".
     */
    private void logManagementCenterConfiguration(Config config) {
        ManagementCenterConfig managementCenterConfig = config.getManagementCenterConfig();
        if (managementCenterConfig.isEnabled()) {
            logger.info("Management center connection enabled");
            logger.info("Management center provided URL: " + (managementCenterConfig.getUrl() == null ? "URL NOT SET" : managementCenterConfig.getUrl()));
        }
    }

    /**
     * Reports the backup count of the map config Hazelcast resolves for the name "default", which
     * reflects any wildcard map config added earlier.
     */
    private void logDataBackupCount(Config config) {
        logger.info("Message backup count: " + config.getMapConfig("default").getBackupCount());
    }

    private void logNetworkInterfaceUsage(Config config) {

        InterfacesConfig interfaces = config.getNetworkConfig().getInterfaces();
        if (interfaces.isEnabled()) {
            logger.info("Network interfaces restriction enabled");
            logger.info("Network interfaces to use: ");

            for (String interfase : interfaces.getInterfaces()) {
                logger.info(" - " + interfase);
            }


        } else {
            logger.info("No network interface restriction. Using all available interfaces");
        }
    }

    /**
     * Multicast and TCP/IP are reported independently, so a config with both enabled or both
     * disabled is shown as it is rather than as one chosen mode.
     */
    private void logClusterServersDiscoveryMode(Config config) {
        if (config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled()) {
            logger.info("Multicast to discover cluster nodes enabled");
        } else {
            logger.info("Multicast to discover cluster nodes disabled");
        }

        TcpIpConfig tcpIpConfig = config.getNetworkConfig().getJoin().getTcpIpConfig();
        if (tcpIpConfig.isEnabled()) {
            logger.info("TCP/IP to discover cluster nodes enabled");
            logger.info("TCP/IP time to connect " + tcpIpConfig.getConnectionTimeoutSeconds() + " seconds");

            List<String> members = tcpIpConfig.getMembers();
            if (!members.isEmpty()) {
                logger.info("TCP/IP discovery members:");
                for (String member : members) {
                    logger.info(" - " + member);
                }

            } else {
                logger.info("No cluster member ip was specified for TCP/IP discovery");
            }


        } else {
            logger.info("TCP/IP to discover cluster nodes disabled");
        }
    }

    private void logReadBackupDataConfiguration(Config config) {
        logger.info("Reading backup data: " + config.getMapConfig("default").isReadBackupData());
    }

    /**
     * Logs only when a quorum config named "default-quorum" is returned; otherwise quorum is not
     * mentioned.
     */
    private void logQuorumConfiguration(Config config) {
        QuorumConfig quorumConfig = config.getQuorumConfig("default-quorum");
        if (quorumConfig != null) {
            logger.info("Quorum enabled: " + quorumConfig.isEnabled());
            logger.info("Quorum size: " + quorumConfig.getSize());
        }
    }

    /**
     * The "hazelcast.jmx" property is printed verbatim and only when it has been set on the
     * config.
     */
    private void logJMXConfig(Config config) {
        String value = config.getProperty("hazelcast.jmx");
        if (value != null) {
            logger.info("JMX enabled: " + value);
        }
    }


}
