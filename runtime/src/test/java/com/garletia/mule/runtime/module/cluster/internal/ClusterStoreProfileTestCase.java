package com.garletia.mule.runtime.module.cluster.internal;

import static com.garletia.mule.runtime.module.cluster.example.ClusterStoreProfileExample.clusterQueue;
import static com.garletia.mule.runtime.module.cluster.example.ClusterStoreProfileExample.deploy;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.module.cluster.internal.config.ClusterBuildingDefinitionProvider;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.queue.QueueSession;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.runtime.dsl.api.xml.XmlNamespaceInfoProvider;

/**
 * An application's store profile (cluster:cluster-config): the registered definitions are refused without a license;
 * behind that check an app with the performance profile gets local queues, an app without cluster configuration the
 * default reliable (distributed) ones.
 */
public class ClusterStoreProfileTestCase {

  @Test
  public void registeredClusterDefinitionsAreRefusedWithoutLicense() {
    ServiceLoader.Provider<ComponentBuildingDefinitionProvider> provider = ServiceLoader.load(ComponentBuildingDefinitionProvider.class)
        .stream().filter(p -> p.type() == ClusterBuildingDefinitionProvider.class).findFirst().get();

    ServiceConfigurationError refusal = assertThrows(ServiceConfigurationError.class, provider::get);
    assertThat(refusal.getCause(), instanceOf(MuleRuntimeException.class));
    assertThat(ServiceLoader.load(XmlNamespaceInfoProvider.class).stream()
        .flatMap(p -> p.get().getXmlNamespacesInfo().stream())
        .anyMatch(info -> info.getNamespace().equals("cluster")), is(true));
  }

  @Test
  public void performanceProfileGivesLocalQueuesAndTheDefaultDistributedOnes() throws Exception {
    ClusterNodes nodes = new ClusterNodes(1);
    try {
      HazelcastClusterManager node = nodes.start(1);
      QueueSession performance = deploy(node, "fast", "performance-store-profile").getQueueSession();
      QueueSession reliable = deploy(node, "safe", null).getQueueSession();
      performance.getQueue("in").put("local");
      reliable.getQueue("in").put("distributed");

      assertThat(clusterQueue(node, "fast", "in"), nullValue());
      assertThat(performance.getQueue("in").poll(1000), is("local"));
      assertThat(clusterQueue(node, "safe", "in").size(), is(1));
      assertThat(reliable.getQueue("in").poll(1000), is("distributed"));
    } finally {
      nodes.disposeAll();
    }
  }
}
