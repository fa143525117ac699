/*
 * Drives SystemPropertiesConfigLoader and HazelcastPropertiesConfig together: each test sets
 * mule.* JVM system properties, loads them, wraps the result in a HazelcastPropertiesConfig with a
 * null second argument and checks the Hazelcast Config it produces from an empty one. The tests
 * share state only through JVM-wide system properties, so setUpTest clears every cluster property
 * and sets just the cluster id before each test, and cleanupSystemProperties clears them again
 * afterwards. Each test makes all its set calls before load, so the loaded properties include
 * them. The cases cover defaults, TCP/IP member lists, fixed ports, interface lists, multicast
 * settings, which join method wins when both are asked for, and quorum size.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class SystemPropertiesConfigLoaderTestCase extends AbstractMuleTestCase {

  /**
   * Set before every test, so each resulting Config is expected to carry it as its cluster name.
   */
  public static final String CLUSTER_ID = "clusterId";
  /**
   * Name under which the configured quorum size shows up as a split-brain protection config.
   */
  public static final String QUORUM_NAME = "default-quorum";
  /**
   * Inbound port expected when no inbound port property is set.
   */
  public static final int DEFAULT_TCP_INBOUND_PORT = 5701;

  /**
   * Holds no per-test state of its own; each test calls load on it again after setting its
   * properties.
   */
  private final SystemPropertiesConfigLoader systemPropertiesHazelcastConfig = new SystemPropertiesConfigLoader();

  @Before
  public void setUpTest() {
    // Clearing first keeps properties left by another test class in the same JVM from leaking into
    // these cases.
    clearAllClusterSystemProperties();
    set("mule.clusterId", CLUSTER_ID);
  }

  @After
  public void cleanupSystemProperties() {
    clearAllClusterSystemProperties();
  }

  @Test
  public void createDefaultConfig() throws Exception {

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getClusterName(), is(CLUSTER_ID));
    // With no join property set, multicast is on and TCP/IP is off.
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(false));
    assertThat(config.getMapConfig("default").getBackupCount(), is(1));
    assertThat(config.getMapConfig("default").isReadBackupData(), is(false));
    assertThat(config.getNetworkConfig().getInterfaces().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getPort(), is(DEFAULT_TCP_INBOUND_PORT));
    // Auto-increment is on by default; restrictInboundAndOutboundPort shows that a fixed inbound
    // port turns it off.
    assertThat(config.getNetworkConfig().isPortAutoIncrement(), is(true));
  }

  @Test
  public void createTcpIpConfig() throws Exception {
    // The second entry follows a comma and a space, so the exact-match contains checks and the
    // size of two below show entries are split on commas and trimmed.
    final String clusterNodes = "127.0.0.1:5107, 127.0.0.1:5108";

    set("mule.cluster.tcpiptimeout", "20");
    set("mule.cluster.nodes", clusterNodes);
    set("mule.cluster.multicastenabled", "false");
    set("mule.cluster.tcpipenabled", "true");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getClusterName(), is(CLUSTER_ID));
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(true));
    assertThat(config.getMapConfig("default").getBackupCount(), is(1));
    assertThat(config.getMapConfig("default").isReadBackupData(), is(false));
    assertThat(config.getNetworkConfig().getInterfaces().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers().contains("127.0.0.1:5107"), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers().contains("127.0.0.1:5108"), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().getMembers().size(), is(2));
  }

  @Test
  public void restrictInboundAndOutboundPort() throws Exception {
    final String inboundPort = "8888";
    final String outboundPort = "9999";

    set("mule.cluster.tcpinboundport", inboundPort);
    set("mule.cluster.tcpoutboundport", outboundPort);

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    NetworkConfig networkConfig = config.getNetworkConfig();
    // Setting an inbound port turns auto-increment off, so the node binds only to that port
    // instead of trying the ones above it.
    assertThat(networkConfig.isPortAutoIncrement(), is(false));

    assertThat(networkConfig.getPort(), is(Integer.valueOf(inboundPort)));
    // A single outbound port value yields exactly one entry in the outbound port set.
    assertThat(networkConfig.getOutboundPorts().size(), is(1));
    assertThat(networkConfig.getOutboundPorts().iterator().next(), is(Integer.valueOf(outboundPort)));

  }

  @Test
  public void createInterfaceConfig() throws Exception {
    // The three values use different forms (a range, a wildcard and a single address) and are each
    // expected back verbatim, so no form is expanded or rewritten.
    final String someLocalInterfaceRange = "10.3.10.4-18";
    final String someLocalInterface = "10.3.16.*";
    final String someRemoteInterface = "192.168.1.3";

    set("mule.cluster.networkinterfaces", someLocalInterface + ", " + someLocalInterfaceRange + ", " + someRemoteInterface);

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    // Interface selection is off by default and turns on once the property lists any interface.
    assertThat(config.getNetworkConfig().getInterfaces().isEnabled(), is(true));
    assertThat(config.getNetworkConfig().getInterfaces().getInterfaces().size(), is(3));
    assertThat(config.getNetworkConfig().getInterfaces().getInterfaces().contains(someLocalInterface), is(true));
    assertThat(config.getNetworkConfig().getInterfaces().getInterfaces().contains(someLocalInterfaceRange), is(true));
    assertThat(config.getNetworkConfig().getInterfaces().getInterfaces().contains(someRemoteInterface), is(true));
  }

  @Test
  public void createMulticastConfig() throws Exception {

    set("mule.cluster.multicastgroup", "224.2.2.5");
    set("mule.cluster.multicastport", "5342");
    set("mule.cluster.multicastenabled", "true");
    set("mule.cluster.tcpipenabled", "false");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().getMulticastGroup(), is("224.2.2.5"));
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().getMulticastPort(), is(5342));
  }

  @Test
  public void enableMulticastAndTcpIp() throws Exception {

    set("mule.cluster.multicastgroup", "224.2.2.5");
    set("mule.cluster.multicastport", "5342");
    set("mule.cluster.tcpipenabled", "true");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().getMulticastGroup(), is("224.2.2.5"));
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().getMulticastPort(), is(5342));
  }

  @Test
  public void enableMulticastExplicitly() throws Exception {

    set("mule.cluster.multicastenabled", "true");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(false));
  }

  @Test
  public void enableTcpIpExplicitly() throws Exception {

    set("mule.cluster.tcpipenabled", "true");
    set("mule.cluster.nodes", "127.0.0.1");
    set("mule.cluster.multicastenabled", "false");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(true));
  }

  @Test
  public void enableTcpIpExplicitlyAndDisableMulticast() throws Exception {
    set("mule.cluster.tcpipenabled", "true");
    set("mule.cluster.nodes", "127.0.0.1");
    set("mule.cluster.multicastenabled", "false");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(false));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(true));
  }

  @Test
  public void enableTcpIpAndMulticastExplicitly() throws Exception {

    set("mule.cluster.tcpipenabled", "true");
    set("mule.cluster.multicastenabled", "true");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    // When both flags are true, multicast wins and TCP/IP is turned off, so only one join method
    // is ever active.
    assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(true));
    assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(false));
  }

  @Test
  public void enableQuorum() throws Exception {
    set("mule.cluster.quorumsize", "3");

    HazelcastPropertiesConfig hazelcastPropertiesConfig = new HazelcastPropertiesConfig(systemPropertiesHazelcastConfig.load(), null);
    Config config = hazelcastPropertiesConfig.createConfig(new Config());

    // A quorum size of 3 produces an enabled split-brain protection config under QUORUM_NAME whose
    // minimum cluster size is 3.
    assertThat(config.getSplitBrainProtectionConfig(QUORUM_NAME).isEnabled(), is(true));
    assertThat(config.getSplitBrainProtectionConfig(QUORUM_NAME).getMinimumClusterSize(), is(3));
  }

  /**
   * Lists every property any test here sets, including the cluster id; a property a test sets but
   * this method misses would stay set for later tests, since system properties are JVM-wide.
   */
  private void clearAllClusterSystemProperties() {
    System.clearProperty("mule.cluster.multicastenabled");
    System.clearProperty("mule.clusterId");
    System.clearProperty("mule.cluster.tcpiptimeout");
    System.clearProperty("mule.cluster.tcpipenabled");
    System.clearProperty("mule.cluster.nodes");
    System.clearProperty("mule.cluster.networkinterfaces");
    System.clearProperty("mule.cluster.multicastgroup");
    System.clearProperty("mule.cluster.multicastport");
    System.clearProperty("mule.cluster.tcpinboundport");
    System.clearProperty("mule.cluster.tcpoutboundport");
    System.clearProperty("mule.cluster.quorumsize");
  }

  private void set(String propertyName, String propertyValue) {
    System.setProperty(propertyName, propertyValue);
  }
}
