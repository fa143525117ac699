package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.runtime.module.cluster.internal.serialization.ClusterDistributedObjectSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Hazelcast client a node uses in client mode, connected to the members listed in the cluster nodes.
 */
public class HazelcastClientInstanceBuilder {

  private static final Logger logger = LoggerFactory.getLogger(HazelcastClientInstanceBuilder.class);
  private final ClientConfig clientConfig = new ClientConfig();
  private String clusterNodes;

  private HazelcastClientInstanceBuilder() {}

  public static HazelcastClientInstanceBuilder hazelcastClientInstanceBuilder() {
    return new HazelcastClientInstanceBuilder();
  }

  /**
   * Comma-separated list of member addresses, for example "host1:5701,host2:5701". It is required by build.
   */
  public HazelcastClientInstanceBuilder clusterNodes(String nodes) {
    this.clusterNodes = nodes;
    return this;
  }

  public HazelcastClientInstanceBuilder clusterId(String clusterId) {
    clientConfig.setClusterName(clusterId);
    return this;
  }

  public HazelcastClientInstanceBuilder classLoader(ClassLoader classLoader) {
    clientConfig.setClassLoader(classLoader);
    return this;
  }

  public HazelcastInstance build() {
    // clusterNodes is the only required setting. The cluster name and class loader keep the
    // ClientConfig defaults when not set.
    if (clusterNodes == null) {
      logger.warn("Cluster nodes or cluster host system property not provided");
      throw new IllegalArgumentException("Cluster nodes or cluster host system property not provided");
    }
    logger.info("Configuring cluster nodes " + clusterNodes);
    ClientNetworkConfig networkConfig = clientConfig.getNetworkConfig();
    // Smart routing lets the client send each operation to the member that owns the data.
    for (String clusterNode : clusterNodes.split(",")) {
      networkConfig.addAddress(clusterNode).setSmartRouting(true);
    }
    // Keep on trying to connect forever
    clientConfig.getConnectionStrategyConfig().getConnectionRetryConfig().setClusterConnectTimeoutMillis(-1);
    // Serialization must be configured before newHazelcastClient, which builds the client from
    // this config.
    ClusterDistributedObjectSerializer.configureInto(clientConfig);
    return HazelcastClient.newHazelcastClient(clientConfig);
  }
}
