package com.garletia.mule.runtime.module.cluster.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import apiplatform.standin.DiscoveryEndpoint;
import com.garletia.mule.runtime.module.cluster.api.ClusterUtils;

import java.io.Serializable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.mule.runtime.http.internal.JdkHttpService;

/**
 * Nodes that find each other through the discovery REST endpoint (here a stand-in on 127.0.0.1).
 */
public class DiscoveryTestCase {

  private static HazelcastClusterManager start(ClusterNodes nodes, int nodeNumber, DiscoveryEndpoint endpoint)
      throws Exception {
    Properties settings = new Properties();
    settings.setProperty("mule.clusterId", nodes.getClusterId());
    settings.setProperty("mule.clusterNodeId", String.valueOf(nodeNumber));
    settings.setProperty("mule.cluster.discoverymechanism", "pcf");
    settings.setProperty("mule.cluster.discoverymechanism.url", endpoint.getUrl());
    settings.setProperty("mule.cluster.networkinterfaces", "127.0.0.1");
    settings.setProperty("mule.cluster.tcpinboundport", String.valueOf(nodes.getPort(nodeNumber)));
    // A node joins the nodes it discovered only while it waits before joining.
    settings.setProperty("hazelcast.wait.seconds.before.join", "5");
    settings.forEach((k, v) -> System.setProperty((String) k, (String) v));
    try {
      HazelcastClusterCoreExtension extension =
          (HazelcastClusterCoreExtension) ClusterUtils.createClusterCoreExtension(new JdkHttpService());
      HazelcastClusterManager manager = extension.createHazelcastManager();
      manager.initialise();
      nodes.add(manager);
      return manager;
    } finally {
      settings.keySet().forEach(k -> System.clearProperty((String) k));
      System.setProperty("hazelcast.wait.seconds.before.join", "0");
    }
  }

  @Test
  public void nodesRegisterAndFindEachOtherThroughTheEndpoint() throws Exception {
    ClusterNodes nodes = new ClusterNodes(2);
    try (DiscoveryEndpoint endpoint = new DiscoveryEndpoint(0)) {
      HazelcastClusterManager first = start(nodes, 1, endpoint);
      HazelcastClusterManager second = start(nodes, 2, endpoint);

      assertThat(endpoint.getNodes(nodes.getClusterId()).size(), is(2));
      nodes.awaitSize(2);
      HazelcastObjectStore<Serializable> store = new ClusterServicesTestCase.App(first).objectStore("_defaultInMemoryObjectStore");
      store.store("found", "through discovery");
      assertThat(new ClusterServicesTestCase.App(second).objectStore("_defaultInMemoryObjectStore").retrieve("found"),
                 is("through discovery"));
    } finally {
      nodes.disposeAll();
    }
  }
}
