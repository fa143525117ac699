/*
 * Starts two Hazelcast cluster managers in one JVM with multicast off and TCP/IP member lists
 * taken from system properties, then checks whether the second joins the first. A membership
 * listener on the first manager releases a latch when any member is added, and each test waits up
 * to five seconds on that latch. Properties are set before each createManager call and changed
 * between the two calls, so the order of setting and creating matters. The @After hook and the
 * finally blocks clear the properties and terminate both managers.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import static java.util.UUID.randomUUID;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.fail;

import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.spi.properties.ClusterProperty;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class HazelcastTcpIpDiscoveryTestCase extends AbstractMuleTestCase {

  /**
   * Passed as mule.cluster.tcpiptimeout in the tests that expect the two managers to join.
   */
  private static final String CONNECTION_TIMEOUT = "10000";
  private static final String FALSE = "false";
  @ClassRule
  public static SystemProperty waitSecondsBeforeJoin =
      new SystemProperty(ClusterProperty.WAIT_SECONDS_BEFORE_JOIN.getName(), "0");

  @Rule
  public SystemProperty clusterId = new SystemProperty("mule.clusterId", randomUUID().toString());

  /**
   * Ports supplied by DynamicPort, used only when a test asks for predefined inbound and outbound
   * ports.
   */
  private static final DynamicPort INBOUND_PORT_1 = new DynamicPort("inbound1");
  private static final DynamicPort INBOUND_PORT_2 = new DynamicPort("inbound2");
  private static final DynamicPort OUTBOUND_PORT_1 = new DynamicPort("outbound1");
  private static final DynamicPort OUTBOUND_PORT_2 = new DynamicPort("outbound2");

  /**
   * Clears every property the tests set except the inbound and outbound ports, which
   * verifyInstancesAreAbleToConnect clears itself.
   */
  @After
  public void removeSystemProperties() {
    System.clearProperty("mule.cluster.multicastenabled");
    System.clearProperty("mule.cluster.tcpiptimeout");
    System.clearProperty("mule.cluster.nodes");
    System.clearProperty("mule.cluster.networkinterfaces");
  }

  @Test
  public void tcpIpDiscoveryUsingLocalhost() throws InterruptedException {
    verifyInstancesAreAbleToConnect(false);
  }

  @Test
  public void tcpIpDiscoveryUsingPredefinedPorts() throws InterruptedException {
    // Each manager binds its own fixed inbound and outbound ports and lists the other's inbound
    // port as its only member.
    verifyInstancesAreAbleToConnect(true);
  }

  @Test
  public void tcpIpDiscoveryUsingNonExistentHostIp() throws Exception {
    HazelcastClusterManager manager1 = null;
    HazelcastClusterManager manager2 = null;

    try {
      System.setProperty("mule.cluster.multicastenabled", FALSE);
      // validate with custom timeout
      System.setProperty("mule.cluster.tcpiptimeout", "1");
      // Manager1 lists only the loopback host as a member and is bound to the loopback interface.
      System.setProperty("mule.cluster.nodes", "127.0.0.1");
      System.setProperty("mule.cluster.networkinterfaces", "127.0.0.1");

      manager1 = HazelcastClusterManager.createManager(new DefaultClassLoaderManager(), null);
      Latch memberAddedLatch = new Latch();
      manager1.getHazelcastInstance().getCluster().addMembershipListener(new MembershipListener() {
        @Override
        public void memberAdded(MembershipEvent membershipEvent) {
          memberAddedLatch.release();
        }

        @Override
        public void memberRemoved(MembershipEvent membershipEvent) {
        }
      });

      // Add only 127.0.0.1:5703
      System.setProperty("mule.cluster.nodes", "127.0.0.1:5703");
      manager2 = HazelcastClusterManager.createManager(new DefaultClassLoaderManager(), null);

      // Here a released latch means a member joined, which is the failure case. If await returns
      // false after 5000 ms with no join, the test passes.
      if (memberAddedLatch.await(5000L, MILLISECONDS)) {
        fail("Cluster instance2 should never join");
      }

    } finally {
      if (manager1 != null) {
        // Termination runs in finally whether or not fail was called, so neither instance outlives
        // the test.
        manager1.terminate();
      }
      if (manager2 != null) {
        manager2.terminate();
      }
    }
  }

  private void verifyInstancesAreAbleToConnect(boolean usePredefinedPorts) throws InterruptedException {
    HazelcastClusterManager manager1 = null;
    HazelcastClusterManager manager2 = null;

    try {
      System.setProperty("mule.cluster.multicastenabled", FALSE);
      // validate with custom timeout
      System.setProperty("mule.cluster.tcpiptimeout", CONNECTION_TIMEOUT);
      // Without predefined ports, the member list is just the loopback host.
      System.setProperty("mule.cluster.nodes", "127.0.0.1");

      if (usePredefinedPorts) {
        System.setProperty("mule.cluster.tcpinboundport", INBOUND_PORT_1.getValue());
        System.setProperty("mule.cluster.tcpoutboundport", OUTBOUND_PORT_1.getValue());
        System.setProperty("mule.cluster.nodes", "127.0.0.1:" + INBOUND_PORT_2.getValue());
      }

      manager1 = HazelcastClusterManager.createManager(new DefaultClassLoaderManager(), null);
      // The listener is added after manager1 is created but before manager2, so manager2's join is
      // not missed.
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

      if (usePredefinedPorts) {
        // manager 2 gets its own ports and points at manager 1's inbound port.
        System.setProperty("mule.cluster.tcpinboundport", INBOUND_PORT_2.getValue());
        System.setProperty("mule.cluster.tcpoutboundport", OUTBOUND_PORT_2.getValue());
        System.setProperty("mule.cluster.nodes", "127.0.0.1:" + INBOUND_PORT_1.getValue());
      }
      manager2 = HazelcastClusterManager.createManager(new DefaultClassLoaderManager(), null);
      manager2.getHazelcastInstance().getConfig().getNetworkConfig().setPortAutoIncrement(true);

      // await returns false on timeout, so false here means manager2 never appeared in manager1's
      // membership.
      if (!memberAddedLatch.await(5000L, MILLISECONDS)) {
        fail("Cluster instance2 never join");
      }
    } finally {
      // Port properties are cleared here because the @After hook does not clear them.
      if (usePredefinedPorts) {
        System.clearProperty("mule.cluster.tcpinboundport");
        System.clearProperty("mule.cluster.tcpoutboundport");
      }

      if (manager1 != null) {
        manager1.terminate();
      }
      if (manager2 != null) {
        manager2.terminate();
      }
    }
  }
}
