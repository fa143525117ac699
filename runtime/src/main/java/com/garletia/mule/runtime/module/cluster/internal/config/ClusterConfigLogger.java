package com.garletia.mule.runtime.module.cluster.internal.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.SplitBrainProtectionConfig;
import com.hazelcast.config.TcpIpConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the effective cluster settings at info level, between ">>>" and "<<<" markers.
 */
public class ClusterConfigLogger {

  private static final Logger logger = LoggerFactory.getLogger(ClusterConfigLogger.class);

  /**
   * Only reads the config. The backup settings shown are those of the map config under "*", not of
   * any named map.
   */
  public void log(Config config) {
    logger.info("Mule cluster setup properties >>>");
    // The cluster id is the Hazelcast cluster name and the node id is the instance name.
    logger.info("Cluster id: " + config.getClusterName());
    logger.info("Cluster node id: " + config.getInstanceName());
    logger.info("Reading backup data: " + config.getMapConfig("*").isReadBackupData());
    logClusterServersDiscoveryMode(config);
    logger.info(String.format("Using port %s for inbound connections", config.getNetworkConfig().getPort()));
    logger.info(String.format("Inbound request port autoincrement is %s",
                              config.getNetworkConfig().isPortAutoIncrement() ? "enabled" : "disabled"));
    // A null and an empty outbound port list are both reported as a random port.
    if (config.getNetworkConfig().getOutboundPorts() == null || config.getNetworkConfig().getOutboundPorts().isEmpty()) {
      logger.info("Using random port for outbound connections");
    } else {
      logger.info(String.format("Using port/s %s for outbound connections", config.getNetworkConfig().getOutboundPorts()));
    }
    logNetworkInterfaceUsage(config);
    logger.info("Message backup count: " + config.getMapConfig("*").getBackupCount());
    // Quorum lines appear only when a split brain protection config named "default-quorum" exists.
    SplitBrainProtectionConfig quorumConfig = config.getSplitBrainProtectionConfigs().get("default-quorum");
    if (quorumConfig != null) {
      logger.info("Quorum enabled: " + quorumConfig.isEnabled());
      logger.info("Quorum size: " + quorumConfig.getMinimumClusterSize());
    }
    // Logged only when the property is set on the config; a missing property prints nothing.
    String jmx = config.getProperty("hazelcast.jmx");
    if (jmx != null) {
      logger.info("JMX enabled: " + jmx);
    }
    logger.info("Mule cluster setup properties <<<");
  }

  private void logNetworkInterfaceUsage(Config config) {
    InterfacesConfig interfaces = config.getNetworkConfig().getInterfaces();
    if (interfaces.isEnabled()) {
      logger.info("Network interfaces restriction enabled");
      logger.info("Network interfaces to use: ");
      for (String networkInterface : interfaces.getInterfaces()) {
        logger.info(" - " + networkInterface);
      }
    } else {
      logger.info("No network interface restriction. Using all available interfaces");
    }
  }

  private void logClusterServersDiscoveryMode(Config config) {
    logger.info("Multicast to discover cluster nodes " + (config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled()
        ? "enabled" : "disabled"));
    TcpIpConfig tcpIpConfig = config.getNetworkConfig().getJoin().getTcpIpConfig();
    if (tcpIpConfig.isEnabled()) {
      logger.info("TCP/IP to discover cluster nodes enabled");
      logger.info("TCP/IP time to connect " + tcpIpConfig.getConnectionTimeoutSeconds() + " seconds");
      List<String> members = tcpIpConfig.getMembers();
      // With TCP/IP enabled but no members, only this notice is written.
      if (members.isEmpty()) {
        logger.info("No cluster member ip was specified for TCP/IP discovery");
      } else {
        logger.info("TCP/IP discovery members:");
        for (String member : members) {
          logger.info(" - " + member);
        }
      }
    } else {
      logger.info("TCP/IP to discover cluster nodes disabled");
    }
  }
}
