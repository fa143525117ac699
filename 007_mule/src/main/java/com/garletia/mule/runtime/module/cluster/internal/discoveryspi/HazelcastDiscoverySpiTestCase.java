/*
 * Tests the Mule runtime discovery strategy and a Hazelcast cluster manager built with a discovery
 * mechanism configured. The first test stubs the HTTP client with Mockito so that node discovery
 * reads a canned empty JSON array. The second builds a real manager from system properties, checks
 * its join configuration, then terminates the instance. Class and test rules pin the Hazelcast
 * join wait and the cluster id, and the @After hook clears properties that the tests set.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import static java.util.UUID.randomUUID;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.DiscoveryConfig;
import com.hazelcast.spi.properties.ClusterProperty;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemProperty;

public class HazelcastDiscoverySpiTestCase extends AbstractMuleTestCase {

  public static final String FALSE = "false";
  /**
   * Setting Hazelcast's wait-before-join to zero for the whole class keeps each member from
   * pausing before it joins.
   */
  @ClassRule
  public static SystemProperty waitSecondsBeforeJoin =
      new SystemProperty(ClusterProperty.WAIT_SECONDS_BEFORE_JOIN.getName(), "0");

  /**
   * Each test gets a fresh random value, so managers started by different tests do not share a
   * cluster id.
   */
  @Rule
  public SystemProperty clusterId = new SystemProperty("mule.clusterId", randomUUID().toString());

  /**
   * Clears properties set with System.setProperty, which would otherwise carry over into later
   * tests in the same JVM.
   */
  @After
  public void removeSystemProperties() {
    System.clearProperty("mule.cluster.multicastenabled");
    System.clearProperty("mule.cluster.tcpiptimeout");
  }

  @Test
  public void validateDiscoveryNodes() {
    MuleHttpClient muleHttpClient = mock(MuleHttpClient.class);
    Map<String, Comparable> properties = new HashMap<>();
    properties.put("mule.clusterId", "my-app");
    properties.put("mule.cluster.discoverymechanism.url", "http://foo");
    properties.put("mule.cluster.discoverymechanism", "kubernetes");
    MuleRuntimeDiscoveryStrategy muleRuntimeDiscoveryStrategy = new MuleRuntimeDiscoveryStrategy(null, null, properties, muleHttpClient);
    when(muleHttpClient.request("http://foo/my-app", HttpMethod.GET, null)).thenReturn(new DiscoveryResponse(200, "[]"));

    // A 200 response whose body is "[]" is expected to yield no discovered nodes.
    assertThat(muleRuntimeDiscoveryStrategy.discoverNodes().iterator().hasNext(), is(false));
    muleRuntimeDiscoveryStrategy.start();
  }


  @Test
  public void tcpHazelcastDiscoverySpi() {
    HazelcastClusterManager manager1 = null;

    try {
      System.setProperty("mule.cluster.multicastenabled", FALSE);
      System.setProperty("mule.cluster.discoverymechanism", "kubernetes");
      // Creates a real Hazelcast instance, so the properties above are set first: the manager is
      // built with multicast disabled and the named discovery mechanism.
      manager1 = HazelcastClusterManager.createManager(new DefaultClassLoaderManager());
      Latch memberAddedLatch = new Latch();
      manager1.getHazelcastInstance().getConfig().getNetworkConfig().setPortAutoIncrement(true);
      manager1.getHazelcastInstance().getCluster().addMembershipListener(new MembershipListener() {
        @Override
        public void memberAdded(MembershipEvent membershipEvent) {
          memberAddedLatch.release();
        }

        @Override
        public void memberRemoved(MembershipEvent membershipEvent) {
        }
      });
      DiscoveryConfig discoveryConfig =
          manager1.getHazelcastInstance().getConfig().getNetworkConfig().getJoin().getDiscoveryConfig();
      assertThat(discoveryConfig, notNullValue());
      // Exactly one discovery strategy config is expected for the configured mechanism.
      assertThat(discoveryConfig.getDiscoveryStrategyConfigs().size(), is(1));
    } finally {
      if (manager1 != null) {
        // Terminating in finally stops the instance even when an assertion fails.
        manager1.getHazelcastInstance().getLifecycleService().terminate();
      }
    }
  }
}
