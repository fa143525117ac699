/*
 * Applies flat mule.cluster properties to a Hazelcast Config supplied by the caller, then changes
 * and returns that same instance. createConfig reads the backup and read-back settings, then runs
 * a fixed sequence of private configurators. Each configurator reads its own keys and changes one
 * area: discovery plugin, names, interfaces, join mode, ports, distributed objects, console,
 * quorum, JDBC map store, listeners, JMX and the shutdown hook. Two steps must agree on the join
 * style. When the discovery mechanism names a plugin strategy, the SPI is wired in and the
 * multicast or TCP join setup is skipped.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.spi.properties.ClusterProperty;
import com.garletia.mule.runtime.module.cluster.internal.config.persistence.JdbcMapStoreConfigConfigurator;
import com.garletia.mule.runtime.module.cluster.internal.config.quorum.HazelcastQuorumConfigurator;
import com.garletia.mule.runtime.module.cluster.internal.discoveryspi.MuleRuntimeDiscoveryStrategyFactory;
import com.garletia.mule.runtime.module.cluster.internal.listener.LoggingClusterMembershipListener;
import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStoreSerializationProtocol;

import java.util.Properties;
import java.util.Random;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;

/**
 * Implementation of {@link HazelcastConfig} based on a Properties object.
 */
public class HazelcastPropertiesConfig implements HazelcastConfig {

  private static final String HAZELCAST_JMX_KEY = "hazelcast.jmx";
  private static final String FALSE_PROP = "false";
  /**
   * Receives the parsed backup count and read-back flag from createConfig.
   */
  private MuleDistributedObjectConfigurator muleDistributedObjectConfigurator =
      new MuleDistributedObjectConfigurator();

  public static final String HAZELCAST_SHUTDOWNHOOK_PROPERTY = "hazelcast.shutdownhook.enabled";
  public static final String CLUSTER_MANAGEMENTCENTER_URL = "mule.cluster.managementcenterurl";
  public static final String HAZELCAST_GW_MAPS_PREFIX = "gateway-policies-map-*";
  /**
   * A non-numeric quorum size such as "two" produces the message "Invalid value for cluster quorum
   * size: two".
   */
  public static final String INVALID_QUORUM_SIZE_MESSAGE_PREFIX = "Invalid value for cluster quorum size: ";
  public static final String THROTTLING_ALGORITHM_EXECUTION_SERVICE_ID_TEMPLATE = "throttling-algorithm-execution-%s";
  public static final String HAZELCAST_HEALTHCHECK_PROPERTY = "hazelcast.http.healthcheck.enabled";

  private Properties clusterProperties;
  private HttpClient httpClient;
  /**
   * Supplies the fallback instance name when mule.clusterNodeId is absent.
   */
  private Random random = new Random();

  public HazelcastPropertiesConfig(Properties clusterProperties, HttpClient httpClient) {
    this.clusterProperties = clusterProperties;
    this.httpClient = httpClient;
  }

  @Override
  public Config createConfig(Config serializationConfig) {
    // Boolean.parseBoolean turns any text other than "true" (ignoring case) into false without
    // raising an error.
    boolean readBackData = Boolean.parseBoolean(clusterProperties.getProperty("mule.cluster.readbackdata", FALSE_PROP));
    // Defaults to one backup. A non-numeric value throws NumberFormatException here, before any
    // configurator runs, so the Config is left unchanged.
    Integer backups = Integer.valueOf(clusterProperties.getProperty("mule.cluster.backupnodes", "1"));
    // Must run before configureNodeDiscoveryMode, which tests the same property and returns early
    // in plugin mode, so only one join style is set.
    configureClusterDiscoverySPI(serializationConfig);
    configureClusterGroup(serializationConfig);
    configNetworkInterfacesRestriction(serializationConfig);
    configureNodeDiscoveryMode(serializationConfig);
    configureInboundAndOutboundPorts(serializationConfig);
    muleDistributedObjectConfigurator.configure(serializationConfig, readBackData, backups);
    configureManagementCenter(serializationConfig);
    configureClusterQuorum(serializationConfig);
    configureJdbcMapStore(serializationConfig);
    configureListeners(serializationConfig);
    configureJMX(serializationConfig);
    // Runs unconditionally, whatever the properties say.
    disableHazelcastShutdownHook(serializationConfig);

    return serializationConfig;
  }

  /**
   * Copies a property into the strategy config under the same key, and skips absent keys so no
   * null value is added.
   */
  private void addIfPresent(String propertyKey, DiscoveryStrategyConfig discoveryStrategyConfig) {
    String propertyValue = clusterProperties.getProperty(propertyKey);

    if (propertyValue != null) {
      discoveryStrategyConfig.addProperty(propertyKey, propertyValue);
    }
  }

  private void configureClusterDiscoverySPI(Config serializationConfig) {
    if (HazelcastUtils.validDiscoveryStrategy(clusterProperties.getProperty("mule.cluster.discoverymechanism"))) {
      // The HTTP health check is turned on only in plugin discovery mode.
      serializationConfig.setProperty(HAZELCAST_HEALTHCHECK_PROPERTY, "true");

      // Multicast is switched off so members join only through the discovery SPI.
      serializationConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
      serializationConfig.setProperty(ClusterProperty.DISCOVERY_SPI_ENABLED.getName(), "true");

      DiscoveryStrategyConfig discoveryStrategyConfig =
          new DiscoveryStrategyConfig(new MuleRuntimeDiscoveryStrategyFactory(httpClient));

      // The cluster id, discovery URL and mechanism name are passed through unchanged as strategy
      // properties.
      addIfPresent("mule.clusterId", discoveryStrategyConfig);
      addIfPresent("mule.cluster.discoverymechanism.url", discoveryStrategyConfig);
      addIfPresent("mule.cluster.discoverymechanism", discoveryStrategyConfig);

      serializationConfig.getNetworkConfig().getJoin().getDiscoveryConfig()
          .addDiscoveryStrategyConfig(discoveryStrategyConfig);
    }
  }

  private void configureInboundAndOutboundPorts(Config serializationConfig) {
    String inboundPort = clusterProperties.getProperty("mule.cluster.tcpinboundport");
    if (inboundPort != null) {
      // A fixed inbound port turns off auto-increment, so the node binds exactly that port and
      // does not move on to the following ones.
      serializationConfig.getNetworkConfig().setPortAutoIncrement(false);
      // Integer.valueOf throws NumberFormatException on non-numeric text, which is not rewrapped
      // the way the quorum size is.
      serializationConfig.getNetworkConfig().setPort(Integer.valueOf(inboundPort));
    }
    String outboundPort = clusterProperties.getProperty("mule.cluster.tcpoutboundport");
    if (outboundPort != null) {
      // Only one outbound port can come from the properties, and it is added to whatever list the
      // Config already holds.
      serializationConfig.getNetworkConfig().addOutboundPort(Integer.valueOf(outboundPort));
    }
  }

  private void configureManagementCenter(Config serializationConfig) {
    boolean managementCenterEnabled =
        Boolean.parseBoolean(clusterProperties.getProperty("mule.cluster.managementcenterenabled", FALSE_PROP));
    // The console stays off unless the value is "true", ignoring case.
    serializationConfig.getManagementCenterConfig().setConsoleEnabled(managementCenterEnabled);
  }

  private void disableHazelcastShutdownHook(Config serializationConfig) {
    // Always set to false, so Hazelcast does not register its own JVM shutdown hook.
    serializationConfig.setProperty(HAZELCAST_SHUTDOWNHOOK_PROPERTY, FALSE_PROP);
  }

  private void configureClusterGroup(Config serializationConfig) {
    // The random fallback is computed even when the property is present. It can be any int,
    // including a negative one such as "-12345".
    String nodeId = clusterProperties.getProperty("mule.clusterNodeId", String.valueOf(random.nextInt()));
    String clusterId =
        clusterProperties.getProperty("mule.clusterId", serializationConfig.getClusterName());
    serializationConfig.setClusterName(clusterId);
    serializationConfig.setInstanceName(nodeId);
  }

  private void configureClusterQuorum(Config serializationConfig) {
    // Quorum is set only when the key exists. An empty value fails to parse and throws.
    if (clusterProperties.containsKey("mule.cluster.quorumsize")) {
      String quorumSizeString = clusterProperties.getProperty("mule.cluster.quorumsize");
      try {
        final int quorumSize = Integer.parseInt(quorumSizeString);
        HazelcastQuorumConfigurator.configureClusterQuorum(serializationConfig, quorumSize);
      } catch (NumberFormatException e) {
        // A NumberFormatException is turned into a MuleRuntimeException that carries the raw text,
        // so the bad value appears in the error.
        throw new MuleRuntimeException(I18nMessageFactory
            .createStaticMessage(INVALID_QUORUM_SIZE_MESSAGE_PREFIX + quorumSizeString));
      }
    }
  }


  private void configureJdbcMapStore(Config serializationConfig) {
    final String jdbcStoreUrl = clusterProperties.getProperty("mule.cluster.jdbcstoreurl");
    final String jdbcStoreUsername = clusterProperties.getProperty("mule.cluster.jdbcstoreusername");
    final String jdbcStorePassword = clusterProperties.getProperty("mule.cluster.jdbcstorepassword");
    final String jdbcStoreDriver = clusterProperties.getProperty("mule.cluster.jdbcstoredriver");
    final String jdbcStoreQueryStrategy =
        clusterProperties.getProperty("mule.cluster.jdbcstorequerystrategy");
    final String jdbcStoreTableNameTransformerStrategy =
        clusterProperties.getProperty("mule.cluster.jdbcstoretableNametransformerstrategy");

    // The map store is set up only when the URL, driver and query strategy are all present. The
    // username, password and table-name strategy may be null and are passed on as they are.
    if (jdbcStoreUrl != null && jdbcStoreDriver != null && jdbcStoreQueryStrategy != null) {
      // Reads the ClassLoaderRepository that the caller stored in the Config properties under its
      // class name. If it is missing, the cast yields null.
      ClassLoaderRepository repository =
          (ClassLoaderRepository) serializationConfig.getProperties().get(ClassLoaderRepository.class.getName());
      SerializationProtocol serializationProtocol = new JdbcMapStoreSerializationProtocol(repository);
      JdbcMapStoreConfigConfigurator.configure(serializationConfig, jdbcStoreUrl, jdbcStoreDriver, jdbcStoreUsername,
                                               jdbcStorePassword, jdbcStoreQueryStrategy, serializationProtocol,
                                               jdbcStoreTableNameTransformerStrategy, clusterProperties);
    }
  }

  /**
   * Enables or disables the Hazelcast JMX extension so that monitoring tools can be attached and show cluster information
   * details. Only applied when the setting is present in the cluster properties.
   *
   * @param serializationConfig the configuration to update.
   */
  private void configureJMX(Config serializationConfig) {
    // Unlike the other flags, the value is copied as raw text without Boolean parsing, and only
    // when the key is present.
    if (clusterProperties.containsKey("mule.cluster.jmxenabled")) {
      final String jMXEnabled = clusterProperties.getProperty("mule.cluster.jmxenabled", FALSE_PROP);
      serializationConfig.setProperty(HAZELCAST_JMX_KEY, jMXEnabled);
    }
  }

  /**
   * Enables attaching Logging Membership Listeners to the Cluster that will log when a node go in or out. This can help in
   * troubleshooting a cluster connectivity issues. Only applied when the setting is present and enabled in the cluster
   * properties.
   *
   * @param serializationConfig the configuration to update.
   */
  private void configureListeners(Config serializationConfig) {
    if (clusterProperties.containsKey("mule.cluster.listenersenabled")) {
      final boolean listenersEnabled =
          Boolean.parseBoolean(clusterProperties.getProperty("mule.cluster.listenersenabled", FALSE_PROP));
      // Only a value of "true" (ignoring case) adds the listener. Any other value adds nothing.
      if (listenersEnabled) {
        // The listener is registered by class name, so Hazelcast creates the instance itself.
        serializationConfig.addListenerConfig(new ListenerConfig(LoggingClusterMembershipListener.class.getName()));
      }
    }
  }

  private void configureNodeDiscoveryMode(Config serializationConfig) {
    // Skipped when a discovery strategy plugin handles node discovery
    if (HazelcastUtils.validDiscoveryStrategy(clusterProperties.getProperty("mule.cluster.discoverymechanism"))) {
      // Returning here keeps multicast switched off, as configureClusterDiscoverySPI left it
      // earlier in createConfig, and also skips the merge-delay setup.
      return;
    }
    String multicastGroup =
        clusterProperties.getProperty("mule.cluster.multicastgroup", "224.2.2.3");
    // Parsed before the join mode is known, so a non-numeric multicast port throws even when
    // mule.cluster.nodes selects TCP join.
    Integer multicastPort =
        Integer.valueOf(clusterProperties.getProperty("mule.cluster.multicastport", "54327"));

    String clusterNodes = clusterProperties.getProperty("mule.cluster.nodes");
    // The timeout is in seconds, defaults to 20, and is used only for TCP join, yet it is also
    // parsed before the mode is chosen.
    Integer tcpIpConnectionTimeoutSecs =
        Integer.valueOf(clusterProperties.getProperty("mule.cluster.tcpiptimeout", "20"));

    // A node list selects TCP/IP join with those members. Otherwise multicast join is used with
    // the group and port above.
    if (clusterNodes != null) {
      configDirectNodeDiscoveryMode(serializationConfig, clusterNodes, tcpIpConnectionTimeoutSecs);
    } else {
      configMulticast(serializationConfig, multicastGroup, multicastPort);
    }

    // The delay defaults to 5 seconds and applies to both multicast and TCP join.
    final String splitMergeDelay =
        clusterProperties.getProperty("mule.cluster.splitmergedelay", "5");
    configSplitBrainMergeDelay(serializationConfig, splitMergeDelay);
  }

  private void configSplitBrainMergeDelay(Config serializationConfig, String delay) {
    // The same value sets both the first merge run and every later one. It is passed as text
    // without validation.
    serializationConfig.setProperty(ClusterProperty.MERGE_FIRST_RUN_DELAY_SECONDS.getName(), delay);
    serializationConfig.setProperty(ClusterProperty.MERGE_NEXT_RUN_DELAY_SECONDS.getName(), delay);
  }

  private void configMulticast(Config serializationConfig, String multicastGroup, Integer multicastPort) {
    // Each mode turns one joiner on and the other off, so multicast and TCP never run together.
    serializationConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
    serializationConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
    serializationConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(multicastGroup);
    serializationConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(multicastPort);
  }

  private void configDirectNodeDiscoveryMode(Config serializationConfig, String clusterNodes,
                                             Integer tcpIpConnectionTimeoutSecs) {
    // A list such as "a, b" becomes the members "a" and "b" after trimming.
    final String[] clusterNodesList = clusterNodes.split(",");
    serializationConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
    serializationConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
    // The timeout applies to TCP connection attempts made while joining.
    serializationConfig.getNetworkConfig().getJoin().getTcpIpConfig().setConnectionTimeoutSeconds(tcpIpConnectionTimeoutSecs);
    for (String clusterNode : clusterNodesList) {
      serializationConfig.getNetworkConfig().getJoin().getTcpIpConfig().addMember(clusterNode.trim());
    }
  }

  private void configNetworkInterfacesRestriction(Config serializationConfig) {
    // Restricts binding to the listed interfaces. For example, "a, b" adds two trimmed entries.
    String interfacesProp = clusterProperties.getProperty("mule.cluster.networkinterfaces", null);
    if (interfacesProp != null) {
      String[] interfaces = interfacesProp.split(",");
      InterfacesConfig hazelcastInterfacesConfig = serializationConfig.getNetworkConfig().getInterfaces();
      for (String anInterface : interfaces) {
        hazelcastInterfacesConfig.addInterface(anInterface.trim());
      }
      // Enabled only after every entry is added. When the property is absent, interface settings
      // already on the Config are left as they are.
      hazelcastInterfacesConfig.setEnabled(true);
    }
  }

}
