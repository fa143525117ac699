/*
 * Checks that a cluster manager created under a set of system properties produces a Hazelcast
 * configuration that matches them. Each test gets a fresh manager from createManager in before()
 * and shuts it down in after(), so no Hazelcast instance carries over between tests. The
 * class-level property sets Hazelcast's wait before joining to zero for every test, so startup
 * does not pause waiting for other members. The method-level properties are set before before()
 * runs, so they are already in place when the manager is created.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import static com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager.createManager;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.hazelcast.config.Config;
import com.hazelcast.config.TcpIpConfig;
import com.garletia.mule.test.cluster.util.TicketFile;
import com.garletia.mule.test.cluster.util.TicketFileExtension;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetSystemProperty;
import org.junitpioneer.jupiter.SetSystemProperty.SetSystemProperties;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;
import org.mule.tck.junit4.AbstractMuleTestCase;

@SetSystemProperty(key = "hazelcast.wait.seconds.before.join", value = "0")
class HazelcastManagerTestCase extends AbstractMuleTestCase {

  private static final String CUSTOM_CLUSTER_ID = "customClusterId";
  private static final String FIRST_CLUSTER_MEMBER = "123.123.123.123";
  private static final String SECOND_CLUSTER_MEMBER = "124.124.124.124";
  /**
   * Kept as a string because it feeds a system property; the test parses it back with
   * Integer.valueOf, so it must stay a plain decimal integer.
   */
  private static final String TCPIP_TIMEOUTVALUE = "1";

  @TicketFile
  public Path clusterTicketFile;

  private HazelcastClusterManager clusterManager;

  @SuppressWarnings("unused")
  @BeforeEach
  public void before() throws Exception {
    clusterManager = createManager(new DefaultClassLoaderManager());
  }

  @SuppressWarnings("unused")
  @AfterEach
  public void after() throws Exception {
    // Releases the manager's Hazelcast instance so the next test's createManager starts from a
    // clean state.
    clusterManager.shutdown();
    Thread.currentThread().interrupt();
  }

  @SetSystemProperties({@SetSystemProperty(key = "mule.clusterId", value = CUSTOM_CLUSTER_ID),
      @SetSystemProperty(key = "mule.cluster.nodes", value = FIRST_CLUSTER_MEMBER + "," + SECOND_CLUSTER_MEMBER),
      @SetSystemProperty(key = "mule.cluster.tcpiptimeout", value = TCPIP_TIMEOUTVALUE),
      @SetSystemProperty(key = "mule.cluster.multicastenabled", value = "false"),
      @SetSystemProperty(key = "mule.cluster.tcpipenabled", value = "true")})
  @Test
  void testHazelcastConfig() throws IOException {
    final Config config = clusterManager.getHazelcastInstance().getConfig();
    assertThat(config.getClusterName(), is(CUSTOM_CLUSTER_ID));
    // The node id is turned into a string because the expected value comes from a map of string
    // property values.
    assertThat(String.valueOf(clusterManager.getClusterNodeId()), is(TicketFileExtension.defaultProperties.get("mule.clusterNodeId")));
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(false));
    final TcpIpConfig tcpIpConfig = config.getNetworkConfig().getJoin().getTcpIpConfig();
    assertThat(tcpIpConfig.isEnabled(), is(true));
    // The member list must hold exactly the two addresses, in the same order as the
    // comma-separated mule.cluster.nodes value.
    assertThat(tcpIpConfig.getMembers().size(), is(2));
    assertThat(tcpIpConfig.getMembers().get(0), is(FIRST_CLUSTER_MEMBER));
    assertThat(tcpIpConfig.getMembers().get(1), is(SECOND_CLUSTER_MEMBER));
    // The expected timeout of 1 second comes from the same constant that set
    // mule.cluster.tcpiptimeout.
    assertThat(tcpIpConfig.getConnectionTimeoutSeconds(), is(Integer.valueOf(TCPIP_TIMEOUTVALUE)));
  }
}
