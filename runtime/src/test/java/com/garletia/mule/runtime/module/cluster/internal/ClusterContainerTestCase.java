package com.garletia.mule.runtime.module.cluster.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

import apiplatform.standin.DiscoveryEndpoint;
import com.garletia.mule.runtime.module.cluster.internal.lock.HazelcastLockProvider;
import com.garletia.mule.runtime.module.cluster.internal.vm.SwitchingClusterQueueManager;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.module.boot.internal.MuleContainer;

/**
 * The program's start in the code's testing mode with cluster settings: the node is started by the cluster extension,
 * which the container hands its HTTP service (for REST discovery) and tells of the applications it deploys.
 */
@RestoreSystemProperties
public class ClusterContainerTestCase {

  @TempDir
  File muleBase;

  private MuleContainer container;

  @AfterEach
  public void stop() {
    if (container != null) {
      container.stop();
    }
  }

  private Registry startWithApp(Properties settings) throws Exception {
    System.setProperty("mule.testingMode", "true");
    System.setProperty("mule.home", muleBase.getAbsolutePath());
    settings.forEach((k, v) -> System.setProperty((String) k, (String) v));
    Files.createDirectories(new File(muleBase, "apps").toPath());
    Files.writeString(new File(muleBase, "apps/orders.properties").toPath(), "flow.main=set-payload:'hello'");
    container = new MuleContainer(muleBase, muleBase);
    container.start();
    return container.getDeploymentService().findApplication("orders").getRegistry();
  }

  @Test
  public void appDeployedByTheProgramGetsTheClusterServices() throws Exception {
    Registry registry = startWithApp(new ClusterNodes(1).settings(1));

    assertThat(registry.lookupByName("_muleLockProvider").get(), instanceOf(HazelcastLockProvider.class));
    assertThat(registry.lookupByName("_muleQueueManager").get(), instanceOf(SwitchingClusterQueueManager.class));
    HazelcastObjectStore<Serializable> store = registry.<HazelcastObjectStore<Serializable>>lookupByName("_defaultPersistentObjectStore").get();
    store.store("order", "shipped");
    assertThat(store.retrieve("order"), is("shipped"));
  }

  @Test
  public void pcfDiscoveryRegistersTheNodeThroughTheContainersHttpService() throws Exception {
    ClusterNodes nodes = new ClusterNodes(1);
    try (DiscoveryEndpoint endpoint = new DiscoveryEndpoint(0)) {
      Properties settings = new Properties();
      settings.setProperty("mule.clusterId", nodes.getClusterId());
      settings.setProperty("mule.clusterNodeId", "1");
      settings.setProperty("mule.cluster.discoverymechanism", "pcf");
      settings.setProperty("mule.cluster.discoverymechanism.url", endpoint.getUrl());
      settings.setProperty("mule.cluster.networkinterfaces", "127.0.0.1");
      settings.setProperty("mule.cluster.tcpinboundport", String.valueOf(nodes.getPort(1)));
      startWithApp(settings);

      assertThat(endpoint.getNodes(nodes.getClusterId()).size(), is(1));
    }
  }
}
