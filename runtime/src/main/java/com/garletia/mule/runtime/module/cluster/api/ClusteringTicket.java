package com.garletia.mule.runtime.module.cluster.api;

import org.apache.commons.lang3.StringUtils;
import org.mule.api.annotation.NoInstantiate;

/**
 * Represents the current cluster configuration
 */
@NoInstantiate
public final class ClusteringTicket {

  private final String clusterId;
  private final int nodeNumber;
  private final int clusterSize;
  private final String nodeIPs;
  private final String configuredNetworkInterfaces;
  private final Integer tcpInboundPort;
  private final boolean multicastEnabled;

  /**
   * Creates a {@link ClusteringTicket}
   *
   * @param clusterId seed that uniquely identifies the cluster this node is a part of -- mandatory
   * @param nodeNumber number of the current node, must be greater than 0 -- mandatory
   * @param clusterSize amount of nodes in this cluster -- mandatory
   * @param nodeIPs IPs of the nodes of this cluster. Required if multicast is disabled
   * @param configuredNetworkInterfaces configured network interfaces -- optional
   * @param multicastEnabled whether the runtime nodes discover each other automatically or through the {@code nodeIPs}
   */
  public ClusteringTicket(String clusterId, int nodeNumber, int clusterSize, String nodeIPs, String configuredNetworkInterfaces,
                          boolean multicastEnabled) {
    // Delegates with a null TCP port, meaning no inbound port is configured.
    this(clusterId, nodeNumber, clusterSize, nodeIPs, configuredNetworkInterfaces, multicastEnabled, null);
  }

  /**
   * Creates a {@link ClusteringTicket}
   *
   * @param clusterId seed that uniquely identifies the cluster this node is a part of -- mandatory
   * @param nodeNumber number of the current node, must be greater than 0 -- mandatory
   * @param clusterSize amount of nodes in this cluster -- mandatory
   * @param nodeIPs optional parameter that lists the IPs of the nodes of this cluster. Required if multicast is disabled
   * @param configuredNetworkInterfaces configured network interfaces -- optional
   * @param multicastEnabled whether the runtime nodes discover each other automatically or through the {@code nodeIPs}
   * @param tcpInboundPort tcp inbound port of the node -- optional
   */
  public ClusteringTicket(String clusterId, int nodeNumber, int clusterSize, String nodeIPs, String configuredNetworkInterfaces,
                          boolean multicastEnabled, Integer tcpInboundPort) {
    // Node numbers are 1-based; 0 or negative is rejected before any field is set.
    if (nodeNumber < 1) {
      throw new IllegalArgumentException("Node number must be greater than 0");
    }
    // Without multicast, nodes can only find each other through the IP list, so null or "" is
    // rejected. With multicast on, nodeIPs may be null.
    if (!multicastEnabled && StringUtils.isEmpty(nodeIPs)) {
      throw new IllegalArgumentException("Node IPs must be provided if multicast is disabled");
    }
    // clusterId and clusterSize are not validated here; a null id or size of 0 passes through
    // unchecked.
    this.clusterId = clusterId;
    this.nodeNumber = nodeNumber;
    this.clusterSize = clusterSize;
    this.nodeIPs = nodeIPs;
    this.configuredNetworkInterfaces = configuredNetworkInterfaces;
    this.multicastEnabled = multicastEnabled;
    this.tcpInboundPort = tcpInboundPort;
  }

  /**
   * Creates a {@link ClusteringTicket} with {@code multicastEnabled} set to {@link Boolean#TRUE}
   *
   * @param clusterId seed that uniquely identifies the cluster this node is a part of -- mandatory
   * @param nodeNumber number of the current node, must be greater than 0 -- mandatory
   * @param clusterSize amount of nodes in this cluster -- mandatory
   * @param nodeIPs IPs of the nodes of this cluster -- optional
   */
  public ClusteringTicket(String clusterId, int nodeNumber, int clusterSize, String nodeIPs) {
    // Multicast is forced on, so this overload never fails the node IP check.
    this(clusterId, nodeNumber, clusterSize, nodeIPs, null, true);
  }

  /**
   * Multicast is on with no IPs or interfaces; only the node number is validated.
   */
  public ClusteringTicket(String clusterId, int nodeNumber, int clusterSize) {
    this(clusterId, nodeNumber, clusterSize, null, null, true);
  }

  public String getClusterId() {
    return clusterId;
  }

  public int getNodeNumber() {
    return nodeNumber;
  }

  public int getClusterSize() {
    return clusterSize;
  }

  public String getNodeIPs() {
    return nodeIPs;
  }

  public String getConfiguredNetworkInterfaces() {
    return configuredNetworkInterfaces;
  }

  public boolean isMulticastEnabled() {
    return multicastEnabled;
  }

  /**
   * Boxed so that null can mean "not configured".
   */
  public Integer getTcpInboundPort() {
    return tcpInboundPort;
  }

}
