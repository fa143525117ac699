/*
 * JUnit rule that starts a set number of Hazelcast members on one machine, all joining one named
 * cluster by multicast over loopback, and shuts them down after the test. Tests call
 * configureObjectStores to build one initialised store per member, fetch them by index with
 * getObjectStore, and call cleanupObjectStores to empty partition maps and release the stores.
 */
package com.garletia.mule.test.cluster.util;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastObjectStore;
import com.garletia.mule.runtime.module.cluster.internal.MuleHazelcastInstanceFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;

public class TestCluster extends ExternalResource {

  /**
   * Joined with the context's configuration id and a number from 1 to the instance count to name
   * partition maps; with id app and two instances that gives app/partition-myPartition1 and
   * app/partition-myPartition2.
   */
  private static final String PARTITION_PREFIX = "/partition-myPartition";

  private final int multicastPort;
  private final String clusterName;
  private final int numberOfInstances;
  private List<HazelcastInstance> instances;

  private List<HazelcastObjectStore<Serializable>> objectStores;

  public TestCluster(String clusterName, int multicastPort, int numberOfInstances) {
    this.multicastPort = multicastPort;
    this.clusterName = clusterName;
    this.numberOfInstances = numberOfInstances;
  }

  @Override
  protected void before() throws Throwable {
    // Set before any member starts so Hazelcast logs through SLF4J.
    System.setProperty("hazelcast.logging.type", "slf4j");
    createInstances();
  }

  @Override
  protected void after() {
    destroyInstances();
  }

  private void createInstances() {
    instances = new ArrayList<>();
    for (int i = 0; i < numberOfInstances; i++) {
      // Every member gets an equal config, so all share the cluster name and multicast port and
      // can find one another.
      Config config = getConfig(clusterName, multicastPort);
      HazelcastInstance hazelcastInstance = MuleHazelcastInstanceFactory.newHazelcastInstance(config);
      instances.add(hazelcastInstance);
    }
  }

  public static Config getConfig(String clusterName, int multicastPort) {
    Config config = new Config();
    config.setClusterName(clusterName);
    // Only loopback is used and TCP/IP join is turned off below, so members find each other solely
    // by multicast on the given port and group.
    config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
    config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
    config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(multicastPort);
    config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup("224.0.0.1");
    config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
    return config;
  }

  private void destroyInstances() {
    for (HazelcastInstance instance : instances) {
      instance.getLifecycleService().shutdown();
    }
    try {
      // Runs after each tracked member is shut down and also stops any other Hazelcast instance
      // left in the JVM.
      Hazelcast.shutdownAll();
    } catch (Exception e) {
    }
  }

  public void cleanupObjectStores(MuleContext muleContext) throws ObjectStoreException {
    String partitionsPrefix = muleContext.getConfiguration().getId() + PARTITION_PREFIX;
    for (HazelcastInstance instance : instances) {
      for (int i = 1; i <= numberOfInstances; i++) {
        instance.getMap(partitionsPrefix + i).clear();
      }
    }
    // Needs configureObjectStores to have run. Each store is cleared, then every partition it
    // reports is disposed, and only then is it closed.
    for (HazelcastObjectStore objectStore : objectStores) {
      objectStore.clear();
      List<String> allPartitions = objectStore.allPartitions();
      for (String partitionName : allPartitions) {
        objectStore.disposePartition(partitionName);
      }
      objectStore.close();
    }
  }

  public void configureObjectStores(MuleContext muleContext, Consumer<HazelcastInstance> instanceConfigurator)
      throws InitialisationException {
    String partitionsPrefix = muleContext.getConfiguration().getId() + PARTITION_PREFIX;
    for (HazelcastInstance instance : instances) {
      // The configurator sees each member before its partition maps are cleared and before any
      // store is built on it.
      instanceConfigurator.accept(instance);
      for (int i = 1; i <= numberOfInstances; i++) {
        instance.getMap(partitionsPrefix + i).clear();
      }
    }
    objectStores = new ArrayList<>();
    for (HazelcastInstance instance : instances) {
      // Stores are added in member order, so getObjectStore(0) returns the store on the first
      // member; indexes run from 0 to the instance count minus one.
      HazelcastObjectStore<Serializable> objectStore = new HazelcastObjectStore(instance);
      LifecycleUtils.initialiseIfNeeded(objectStore, true, muleContext);
      objectStores.add(objectStore);
    }
  }

  public HazelcastObjectStore<Serializable> getObjectStore(int objectStoreNumber) {
    return objectStores.get(objectStoreNumber);
  }

}
