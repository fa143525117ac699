package com.garletia.mule.runtime.module.cluster.example;

import static org.mule.runtime.api.artifact.ArtifactType.APP;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterBuildingDefinitionProvider;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterConfigExtension;
import com.garletia.mule.runtime.module.cluster.internal.config.PerformanceStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.ReliableStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.vm.ClusterQueueManager;
import com.garletia.mule.runtime.module.cluster.internal.vm.SwitchingClusterQueueManager;
import com.hazelcast.collection.IQueue;

import org.mule.runtime.core.api.config.DefaultMuleConfiguration;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

/**
 * Applications on one cluster node, each with the queues its store profile gives. An app's {@code cluster:cluster-config}
 * with {@code cluster:performance-store-profile} or {@code cluster:reliable-store-profile} is defined by
 * ClusterBuildingDefinitionProvider, which checks the license when created and refuses here; the example goes on from
 * just behind that check and does the host's part: the app's configuration gets the ClusterConfigExtension those
 * definitions build, the cluster core extension (holding the started node, as behind its own license check) puts its
 * services into the app, and the app's queue manager is injected and initialised. Each app then queues one message.
 * Usage (cluster settings as system properties): ClusterStoreProfileExample APP[=PROFILE_ELEMENT] ...; an app without
 * a profile has no cluster:cluster-config.
 */
public class ClusterStoreProfileExample {

  public static void main(String[] args) throws Exception {
    System.setProperty("hazelcast.phone.home.enabled", "false");
    try {
      new ClusterBuildingDefinitionProvider();
    } catch (RuntimeException e) {
      System.out.println("cluster: definitions refused: " + e.getMessage());
      System.out.println("Building the applications' configurations from just behind the check");
    }
    HazelcastClusterManager node = HazelcastClusterManager.create(new DefaultClassLoaderManager(), null);
    if (node == null) {
      System.out.println("No cluster settings (mule.clusterId): cluster mode disabled");
      return;
    }
    node.initialise();
    try {
      for (String app : args) {
        String[] nameAndProfile = app.split("=", 2);
        String profile = nameAndProfile.length > 1 ? nameAndProfile[1] : null;
        deploy(node, nameAndProfile[0], profile).getQueueSession().getQueue("in").put("hello from " + nameAndProfile[0]);
        IQueue<?> clusterQueue = clusterQueue(node, nameAndProfile[0], "in");
        System.out.println("App '" + nameAndProfile[0] + "' (" + (profile == null ? "no cluster:cluster-config" : "cluster:" + profile)
            + "): queue 'in' " + (clusterQueue == null ? "local to this node, the cluster holds no queue for it"
                : "distributed, cluster queue " + clusterQueue.getName() + " holds " + clusterQueue.size() + " message(s)"));
      }
    } finally {
      node.dispose();
    }
  }

  /** cluster:cluster-config with its store profile element as child, built as the provider's definitions say. */
  static ClusterConfigExtension clusterConfig(String profileElement) {
    ClusterConfigExtension config = new ClusterConfigExtension();
    if ("performance-store-profile".equals(profileElement)) {
      config.setClusterStoreProfile(new PerformanceStoreProfile());
    } else if ("reliable-store-profile".equals(profileElement)) {
      config.setClusterStoreProfile(new ReliableStoreProfile());
    } else {
      throw new IllegalArgumentException("No element cluster:" + profileElement);
    }
    return config;
  }

  /** Deploys the app on the node as the host does and gives its initialised queue manager. */
  public static SwitchingClusterQueueManager deploy(HazelcastClusterManager node, String appName, String profileElement)
      throws Exception {
    DefaultMuleConfiguration configuration = new DefaultMuleConfiguration();
    configuration.setId(appName);
    if (profileElement != null) {
      configuration.addExtension(clusterConfig(profileElement));
    }
    DefaultMuleContext context = new DefaultMuleContext(configuration, new JavaObjectSerializer());
    context.registerCustomServiceImpl("_localQueueManager", context.getLocalQueueManager());

    HazelcastClusterCoreExtension extension = new HazelcastClusterCoreExtension() {

      {
        hazelcastManager = node;
      }
    };
    DefaultCustomizationService services = new DefaultCustomizationService();
    extension.onArtifactCreated(APP, appName, services);
    SwitchingClusterQueueManager queueManager = services.<SwitchingClusterQueueManager>getService("_muleQueueManager").get();
    context.inject(queueManager).initialise();
    SimpleRegistry registry = new SimpleRegistry();
    registry.registerObject("_muleContext", context);
    extension.onArtifactInitialised(APP, appName, registry);
    return queueManager;
  }

  /** The cluster's queue that holds the app's queue, or null when the cluster holds none. */
  public static IQueue<?> clusterQueue(HazelcastClusterManager node, String appName, String queueName) {
    String name = ClusterQueueManager.resolveQueueName(node.getClusterId() + "_" + appName, queueName);
    return (IQueue<?>) node.getHazelcastInstance().getDistributedObjects().stream()
        .filter(o -> o instanceof IQueue && o.getName().equals(name)).findFirst().orElse(null);
  }
}
