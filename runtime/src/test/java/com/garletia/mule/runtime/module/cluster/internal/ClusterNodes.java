package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.core.Hazelcast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

/**
 * Starts cluster nodes in this JVM the way the core extension does, from the cluster settings read from the system
 * properties: real embedded Hazelcast members on 127.0.0.1, multicast off, TCP-IP join among the given ports.
 */
public final class ClusterNodes {

  static {
    System.setProperty("hazelcast.phone.home.enabled", "false");
    System.setProperty("hazelcast.wait.seconds.before.join", "0");
  }

  private final String clusterId = "cluster-" + UUID.randomUUID();
  private final int[] ports;
  private final List<HazelcastClusterManager> managers = new ArrayList<>();

  public ClusterNodes(int size) throws IOException {
    ports = new int[size];
    for (int i = 0; i < size; i++) {
      try (ServerSocket socket = new ServerSocket(0)) {
        ports[i] = socket.getLocalPort();
      }
    }
  }

  /**
   * The settings of node {@code nodeNumber} (1-based), as a ticket file or the system properties give them.
   */
  public Properties settings(int nodeNumber) {
    StringBuilder nodes = new StringBuilder();
    for (int port : ports) {
      nodes.append(nodes.length() == 0 ? "" : ",").append("127.0.0.1:").append(port);
    }
    Properties settings = new Properties();
    settings.setProperty("mule.clusterId", clusterId);
    settings.setProperty("mule.clusterNodeId", String.valueOf(nodeNumber));
    settings.setProperty("mule.cluster.nodes", nodes.toString());
    settings.setProperty("mule.cluster.multicastenabled", "false");
    settings.setProperty("mule.cluster.networkinterfaces", "127.0.0.1");
    settings.setProperty("mule.cluster.tcpinboundport", String.valueOf(ports[nodeNumber - 1]));
    return settings;
  }

  public String getClusterId() {
    return clusterId;
  }

  public int getPort(int nodeNumber) {
    return ports[nodeNumber - 1];
  }

  /**
   * Starts node {@code nodeNumber} with its settings (plus {@code extra}) as system properties, and initialises it.
   */
  public HazelcastClusterManager start(int nodeNumber, Properties extra) throws Exception {
    Properties settings = settings(nodeNumber);
    settings.putAll(extra);
    settings.forEach((k, v) -> System.setProperty((String) k, (String) v));
    try {
      HazelcastClusterManager manager = HazelcastClusterManager.create(new DefaultClassLoaderManager(), null);
      manager.initialise();
      managers.add(manager);
      return manager;
    } finally {
      settings.keySet().forEach(k -> System.clearProperty((String) k));
    }
  }

  public HazelcastClusterManager start(int nodeNumber) throws Exception {
    return start(nodeNumber, new Properties());
  }

  public void add(HazelcastClusterManager manager) {
    managers.add(manager);
  }

  /**
   * Waits until every started node sees {@code size} members and the partitions have migrated to them (a map destroyed
   * during a migration may get its data back from the migration).
   */
  public void awaitSize(int size) throws InterruptedException {
    awaitTrue(() -> managers.stream().allMatch(m -> m.getHazelcastInstance() == null
        || m.size() == size && m.getHazelcastInstance().getPartitionService().isClusterSafe()));
  }

  public static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("Condition not met in time");
      }
      Thread.sleep(100);
    }
  }

  public void disposeAll() {
    managers.forEach(HazelcastClusterManager::dispose);
    managers.clear();
    Hazelcast.shutdownAll();
  }
}
