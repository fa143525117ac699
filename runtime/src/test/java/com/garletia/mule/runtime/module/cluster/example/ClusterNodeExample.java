package com.garletia.mule.runtime.module.cluster.example;

import com.garletia.mule.runtime.core.api.util.license.MuleLicenseException;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastObjectStore;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastObjectStoreFactory;
import com.garletia.mule.runtime.module.cluster.internal.boot.ClusterLicenseCheck;

import java.io.Serializable;

import org.mule.runtime.core.api.config.DefaultMuleConfiguration;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
import org.mule.runtime.http.internal.JdkHttpService;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

/**
 * Starts one cluster node from the cluster settings given as system properties (mule.clusterId, mule.cluster.nodes
 * ...), as the program does. The core extension checks the cluster license first; when the check refuses, the example
 * says so and starts the node the way the extension does after that check. The node reports the members and whether it is
 * the primary node; with "put KEY VALUE" it stores a value in the application "example"'s object store, with
 * "get KEY" it waits for the value another node stored.
 */
public class ClusterNodeExample {

  public static void main(String[] args) throws Exception {
    System.setProperty("hazelcast.phone.home.enabled", "false");
    try {
      ClusterLicenseCheck.checkClusterEntitlement();
    } catch (MuleLicenseException e) {
      System.out.println("The cluster core extension refuses to start: " + e.getMessage());
      System.out.println("Starting the node from just behind the license check");
    }
    HazelcastClusterManager node = HazelcastClusterManager.create(new DefaultClassLoaderManager(),
                                                                      new JdkHttpService().getClientFactory().create("example"));
    if (node == null) {
      System.out.println("No cluster settings (mule.clusterId): cluster mode disabled");
      return;
    }
    node.initialise();
    Runtime.getRuntime().addShutdownHook(new Thread(node::dispose));
    node.registerPrimaryNodeListener(() -> System.out.println("This node is now the primary node"));

    DefaultMuleConfiguration configuration = new DefaultMuleConfiguration();
    configuration.setId("example");
    HazelcastObjectStore<Serializable> store =
        (HazelcastObjectStore<Serializable>) new HazelcastObjectStoreFactory(node).createDefaultPersistentObjectStore();
    store.setObjectSerializer(new JavaObjectSerializer());
    store.setMuleConfiguration(configuration);
    store.initialise();

    boolean done = args.length == 0;
    while (true) {
      if (!done && args[0].equals("put") && node.size() > 1) {
        store.store(args[1], args[2]);
        System.out.println("Stored " + args[1] + " = " + args[2]);
        done = true;
      } else if (!done && args[0].equals("get") && store.contains(args[1])) {
        System.out.println("Read " + args[1] + " = " + store.retrieve(args[1]));
        done = true;
      }
      System.out.println("Cluster " + node.getClusterId() + ": " + node.size() + " member(s), this node (" + node.getClusterNodeId()
          + ") primary: " + node.isPrimaryPollingInstance());
      Thread.sleep(2000);
    }
  }
}
