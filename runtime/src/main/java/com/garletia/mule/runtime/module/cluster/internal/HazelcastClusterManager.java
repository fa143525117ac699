/*
 * Sets up one node's place in a Hazelcast cluster and tracks whether it is the primary polling
 * node. The constructor merges ticket-file and system properties, requires mule.clusterId, fills
 * in a random node id if none is given, then either connects as a client or builds or reuses an
 * embedded server instance from a classpath XML file or from properties. The static create methods
 * then register the manager with a composite notifier, read the heartbeat timeout, build the
 * HazelcastClusterLocker thread and publish the ids as system properties. initialise starts that
 * thread, and dispose stops it, closes registered stores, shuts the instance down and clears the
 * properties.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionException;
import com.garletia.mule.runtime.module.cluster.api.ClusterLocker;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;
import com.garletia.mule.runtime.module.cluster.api.map.ClusterMap;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;
import com.garletia.mule.runtime.module.cluster.internal.boot.notification.CompositePrimaryClusterNodeNotifier;
import com.garletia.mule.runtime.module.cluster.internal.config.ClasspathXmlHazelcastConfig;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterConfigLogger;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterTicketFileLoader;
import com.garletia.mule.runtime.module.cluster.internal.config.HazelcastPropertiesConfig;
import com.garletia.mule.runtime.module.cluster.internal.config.HazelcastUtils;
import com.garletia.mule.runtime.module.cluster.internal.config.PerformanceStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.ReliableStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.config.SystemPropertiesConfigLoader;
import com.garletia.mule.runtime.module.cluster.internal.map.HazelcastClusterMap;
import com.garletia.mule.runtime.module.cluster.internal.serialization.ClusterDistributedObjectSerializer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ClusterManager backed by Hazelcast.
 */
public class HazelcastClusterManager implements ClusterManager {

  /**
   * Read from the Hazelcast config properties in server mode only; the locker thread waits in
   * tryLock for a tenth of this value, so the 500-second default gives 50-second lock attempts.
   */
  private static final String HAZELCAST_HEARTBEAT_TIMEOUT_KEY = "hazelcast.max.no.heartbeat.seconds";
  private static final int HAZELCAST_DEFAULT_HEARTBEAT_TIMEOUT_SECS = 500;
  /**
   * Milliseconds, as passed to Thread.join in dispose; shutdown goes on after this wait even if
   * the locker thread is still alive.
   */
  private static final int LOCKER_THREAD_DISPOSE_TIMEOUT = 500;
  private static final String HAZELCAST_DEFAULT_CONFIG_FILE_NAME = "hazelcast.xml";
  /**
   * Besides naming the config file property, this string is the suffix of the polling lock id, so
   * changing it changes which lock nodes compete for.
   */
  private static final String HAZELCAST_CONFIG_FILE_PROP = "mule.cluster.configfile";

  private static final Logger logger = LoggerFactory.getLogger(HazelcastClusterManager.class);
  private static final ClusterConfigLogger hazelcastConfigLogger = new ClusterConfigLogger();

  public static final String ERROR_MESSAGE_CREATING_MANAGER = "Error while creating the cluster manager";
  /**
   * createManager compares exception messages against this text to tell "no cluster configured"
   * (returns null) from invalid configuration, so both uses must stay identical.
   */
  private static final String NO_CLUSTER_CONFIGURATION_MESSAGE = "instance cannot be created since there's no cluster configuration";

  private final Properties clusterConfigProperties;
  private HazelcastInstance hazelcastInstance;
  /**
   * Stores registered here are closed by dispose before the Hazelcast instance is shut down.
   */
  private List<HazelcastObjectStore> hazelcastObjectStores = new LinkedList<>();
  protected String clusterId;
  private String clusterNodeId;
  /**
   * Volatile because it is set from the notifier callback and the membership listener and read by
   * callers on other threads.
   */
  private volatile boolean isPoller;

  // Since there are multiple listeners that want to be notify when HazelcastClusterLocker for this hazelcastManager has the flag
  // primary we need to manage this in a list of listeners instead of a single object.
  private CompositePrimaryClusterNodeNotifier clusterPrimaryNodeNotifier;
  private HazelcastClusterLocker primaryNodePollingThread;
  /**
   * Stays reliable unless server mode runs without an XML file and mule.cluster.storeprofile is
   * "performance" in any letter case.
   */
  private ClusterStoreProfile defaultClusterStoreProfile = new ReliableStoreProfile();

  /**
   * One ClusterMap wrapper per map id, created on first request by getMap.
   */
  private final ConcurrentHashMap<String, ClusterMap> clusterMaps = new ConcurrentHashMap<>();

  HazelcastClusterManager(ClassLoaderRepository classLoaderRepository, HttpClient httpClient) {
    ClusterTicketFileLoader clusterTicketFileLoader = new ClusterTicketFileLoader();
    SystemPropertiesConfigLoader systemPropertiesConfigLoader = new SystemPropertiesConfigLoader();

    Properties clusterTicketFileProperties = clusterTicketFileLoader.load();
    Properties clusterSystemPropertiesProperties = systemPropertiesConfigLoader.load();

    // System properties are added after the ticket file properties, so on a shared key the system
    // property value wins.
    clusterConfigProperties = new Properties();
    clusterConfigProperties.putAll(clusterTicketFileProperties);
    clusterConfigProperties.putAll(clusterSystemPropertiesProperties);

    // A missing cluster id means the node is not clustered; createManager turns this exact
    // exception into a null manager.
    if (clusterConfigProperties.getProperty("mule.clusterId") == null) {
      throw new IllegalArgumentException(NO_CLUSTER_CONFIGURATION_MESSAGE);
    }

    // Now that we know we're in a cluster, we generate a unique cluster node id.
    // We need to always have that id to be able to discriminate if the message was thrown by the same node.
    if (clusterConfigProperties.getProperty("mule.clusterNodeId") == null) {
      // Written back into the merged properties, so configureServerMode and configureClientMode
      // both read a node id from here.
      clusterConfigProperties.put("mule.clusterNodeId", String.valueOf(generateClusterNodeId()));
    }
    // Set before any Hazelcast instance is built so that Hazelcast's own logging goes through
    // slf4j.
    System.setProperty("hazelcast.logging.type", "slf4j");

    if (isClientModeEnabled()) {
      configureClientMode();
    } else {
      configureServerMode(classLoaderRepository, httpClient);

    }
  }

  public Properties getClusterConfigProperties() {
    return clusterConfigProperties;
  }

  private void configureServerMode(ClassLoaderRepository classLoaderRepository, HttpClient httpClient) {
    // Load configuration from hazelcast.xml if the file exists
    String hazelcastConfigFile = clusterConfigProperties.getProperty(HAZELCAST_CONFIG_FILE_PROP, HAZELCAST_DEFAULT_CONFIG_FILE_NAME);

    Config hazelcastConfig = new Config();
    // The class loader and repository go into the base config, which both config builders below
    // receive and build on.
    hazelcastConfig.setClassLoader(getClass().getClassLoader());
    hazelcastConfig.getProperties().put(ClassLoaderRepository.class.getName(), classLoaderRepository);

    // The file is looked up on this class's class loader, not the thread context loader.
    URL hazelcastConfigResource = HazelcastClusterManager.class.getClassLoader().getResource(hazelcastConfigFile);
    if (hazelcastConfigResource != null) {
      hazelcastConfig = new ClasspathXmlHazelcastConfig(hazelcastConfigFile).createConfig(hazelcastConfig);
      String nodeId = clusterConfigProperties.getProperty("mule.clusterNodeId");
      // The instance name becomes the node id, which is what getHazelcastInstanceByName later uses
      // to find a running instance.
      hazelcastConfig.setInstanceName(nodeId);
    } else {
      // no config file, generate hazelcast config based on other system/config properties
      boolean multicastExplicit = clusterConfigProperties.getProperty("mule.cluster.multicastenabled") != null;
      boolean multicastEnabled = Boolean.parseBoolean(clusterConfigProperties.getProperty("mule.cluster.multicastenabled"));

      String discoverySpiMechanism = clusterConfigProperties.getProperty("mule.cluster.discoverymechanism");
      String clusterNodes = clusterConfigProperties.getProperty("mule.cluster.nodes");
      Preconditions.checkArgument(clusterConfigProperties.getProperty("mule.clusterId") != null,
                                  "No cluster ID was specified.");
      // Fails only when multicast is explicitly "false" and neither node IPs nor a valid discovery
      // mechanism is given; an unset multicast property always passes.
      Preconditions.checkState(isClusterStrategyEnabled(multicastExplicit, multicastEnabled, clusterNodes,
                                                        discoverySpiMechanism),
                               "Either enable Multicast or specify node IPs or enable Discovery SPI.");
      // Fails only when all three are set together: multicast explicitly "true", node IPs given
      // and a valid discovery mechanism; any two of them pass.
      Preconditions.checkState(isUniqueClusterStrategy(multicastExplicit, multicastEnabled, clusterNodes,
                                                       discoverySpiMechanism),
                               "You can't enable Multicast and specify cluster nodes IPs and enable discovery SPI at the same time.");

      hazelcastConfig = new HazelcastPropertiesConfig(clusterConfigProperties, httpClient).createConfig(hazelcastConfig);

      String globalStoreProfile = clusterConfigProperties.getProperty("mule.cluster.storeprofile");
      if ("performance".equalsIgnoreCase(globalStoreProfile)) {
        defaultClusterStoreProfile = new PerformanceStoreProfile();
      }
    }

    // Runs for both the XML and the properties branch, so the serializer is always part of the
    // final config.
    ClusterDistributedObjectSerializer.configureInto(hazelcastConfig);

    hazelcastConfigLogger.log(hazelcastConfig);

    // Ids come from the final config, so in the XML branch the file's cluster name is used rather
    // than mule.clusterId.
    clusterId = hazelcastConfig.getClusterName();
    clusterNodeId = hazelcastConfig.getInstanceName();

    // An instance with this name already running in the JVM is reused; the membership listener is
    // added only when a new instance is created here.
    hazelcastInstance = Hazelcast.getHazelcastInstanceByName(hazelcastConfig.getInstanceName());

    if (hazelcastInstance == null) {
      hazelcastInstance = MuleHazelcastInstanceFactory.newHazelcastInstance(hazelcastConfig);
      hazelcastInstance.getCluster().addMembershipListener(createConnectionListener(this));
    }
  }

  private boolean isUniqueClusterStrategy(boolean multicastExplicit, boolean multicastEnabled, String clusterNodes,
                                          String discoverySpiMechanism) {
    return !multicastExplicit || !multicastEnabled
        || clusterNodes == null || !HazelcastUtils.validDiscoveryStrategy(discoverySpiMechanism);
  }

  private boolean isClusterStrategyEnabled(boolean multicastExplicit, boolean multicastEnabled, String clusterNodes,
                                           String discoverySpiMechanism) {
    return !multicastExplicit || multicastEnabled
        || (clusterNodes != null || HazelcastUtils.validDiscoveryStrategy(discoverySpiMechanism));
  }

  @Override
  public void setAsPollingNode(boolean isPoller) {
    this.isPoller = isPoller;
  }

  @Override
  public ClusterLocker getPrimaryNodePollingThread() {
    return primaryNodePollingThread;
  }

  /**
   * Acts only on memberAdded and only while this node is the poller: it clears the flag and wakes
   * the locker thread, whose loop calls the notifier again if it still holds the lock, which sets
   * the flag back to true.
   */
  public static MembershipListener createConnectionListener(final ClusterManager manager) {
    return new MembershipListener() {

      @Override
      public void memberAdded(MembershipEvent membershipEvent) {
        if (!manager.isPrimaryPollingInstance()) {
          return;
        }

        // A new member joined the cluster: drop the polling flag and wake up the locker thread so it re-checks the lock.
        manager.setAsPollingNode(false);
        manager.getPrimaryNodePollingThread().notifyIfPollingNode();
      }

      @Override
      public void memberRemoved(MembershipEvent membershipEvent) {}
    };
  }

  /**
   * Missing mule.clusterId yields null; other IllegalArgumentException (checkArgument) and
   * IllegalStateException (checkState) become RuntimeException, split-brain protection errors
   * become ClusterQuorumException, other Hazelcast errors ClusterRuntimeException.
   */
  public static HazelcastClusterManager createManager(ClassLoaderRepository classLoaderRepository, HttpClient httpClient) {
    HazelcastClusterManager instance;
    try {
      instance = new HazelcastClusterManager(classLoaderRepository, httpClient);
    } catch (IllegalArgumentException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      if (!NO_CLUSTER_CONFIGURATION_MESSAGE.equals(e.getMessage())) {
        throw new RuntimeException("Invalid cluster configuration: " + e.getMessage());
      }
      instance = null;
    } catch (IllegalStateException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      throw new RuntimeException("Invalid cluster configuration: " + e.getMessage());
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException(ERROR_MESSAGE_CREATING_MANAGER, qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException(ERROR_MESSAGE_CREATING_MANAGER, he);
    }
    return instance;
  }

  /**
   * Checks whether a Hazelcast server instance for the configured cluster node is already running
   *
   * @return boolean
   */
  public static synchronized boolean isDuplicateHazelCastServerInstanceRequested() {
    // Rebuilds the same merged properties as the constructor, with the same system-property
    // precedence, without creating a manager.
    ClusterTicketFileLoader clusterTicketFileLoader = new ClusterTicketFileLoader();
    SystemPropertiesConfigLoader systemPropertiesConfigLoader = new SystemPropertiesConfigLoader();

    Properties clusterTicketFileProperties = clusterTicketFileLoader.load();
    Properties clusterSystemPropertiesProperties = systemPropertiesConfigLoader.load();

    Properties clusterConfigProperties = new Properties();
    clusterConfigProperties.putAll(clusterTicketFileProperties);
    clusterConfigProperties.putAll(clusterSystemPropertiesProperties);

    String clientModeEnabled = clusterConfigProperties.getProperty("mule.cluster.clientmode", "false");
    String clusterNodeId = clusterConfigProperties.getProperty("mule.clusterNodeId");

    // True only in server mode with a valid discovery mechanism and an explicit node id whose
    // named instance is already running in this JVM.
    return !Boolean.parseBoolean(clientModeEnabled)
        && HazelcastUtils.validDiscoveryStrategy(clusterConfigProperties.getProperty("mule.cluster.discoverymechanism"))
        && clusterNodeId != null && Hazelcast.getHazelcastInstanceByName(clusterNodeId) != null;
  }

  /**
   * Static synchronized, so it shares the class monitor with
   * isDuplicateHazelCastServerInstanceRequested and two managers cannot be created at once through
   * these methods.
   */
  public static synchronized HazelcastClusterManager create(ClassLoaderRepository classLoaderRepository,
                                                            HttpClient httpClient)
      throws InitialisationException {

    return HazelcastClusterManager.create(() -> createManager(classLoaderRepository, httpClient));
  }

  static HazelcastClusterManager create(Supplier<HazelcastClusterManager> instanceSupplier) throws InitialisationException {
    // A null from the supplier passes straight through as a null result with no thread or notifier
    // built.
    HazelcastClusterManager instance = instanceSupplier.get();
    if (instance != null) {
      instance.clusterPrimaryNodeNotifier = new CompositePrimaryClusterNodeNotifier();
      // The manager itself is the first listener; its onNotification sets the poller flag when the
      // locker thread reports that it holds the lock.
      instance.clusterPrimaryNodeNotifier.registerListener(instance);
      int heartbeatTimeout = HAZELCAST_DEFAULT_HEARTBEAT_TIMEOUT_SECS;
      // Client mode keeps the 500-second default; in server mode a non-numeric property makes
      // Integer.valueOf throw NumberFormatException.
      if (!instance.isClientModeEnabled()) {
        String heartBeanTimeoutConfig = instance.getHazelcastInstance().getConfig().getProperty(HAZELCAST_HEARTBEAT_TIMEOUT_KEY);
        heartbeatTimeout =
            heartBeanTimeoutConfig != null ? Integer.valueOf(heartBeanTimeoutConfig) : HAZELCAST_DEFAULT_HEARTBEAT_TIMEOUT_SECS;
      }
      // Must come after the constructor has set clusterId, because the lock id is derived from it.
      instance.primaryNodePollingThread = createPrimaryNodePollingThread(instance, instance.clusterPrimaryNodeNotifier,
                                                                         heartbeatTimeout);
      // System.setProperty rejects null values, so clusterId must be set by now; in client mode
      // the constructor has already checked mule.clusterId.
      instance.setSystemProperties();

      return instance;
    }

    return null;
  }

  @Override
  public boolean isClientModeEnabled() {
    String clientModeEnabled = clusterConfigProperties.getProperty("mule.cluster.clientmode", "false");
    return Boolean.parseBoolean(clientModeEnabled);
  }

  private void configureClientMode() {
    String clusterNodes = clusterConfigProperties.getProperty("mule.cluster.nodes");
    String nodeId = clusterConfigProperties.getProperty("mule.clusterNodeId");
    String clusterIdProp = clusterConfigProperties.getProperty("mule.clusterId");

    String hazelcastClusterId = clusterConfigProperties.getProperty("mule.cluster.clientclusterid");

    // Without mule.cluster.clientclusterid the builder is not given a cluster id, so the client
    // uses the builder's default.
    if (hazelcastClusterId == null) {
      hazelcastInstance = HazelcastClientInstanceBuilder.hazelcastClientInstanceBuilder()
          .clusterNodes(clusterNodes)
          .classLoader(getClass().getClassLoader())
          .build();
    } else {
      hazelcastInstance = HazelcastClientInstanceBuilder.hazelcastClientInstanceBuilder()
          .clusterNodes(clusterNodes)
          .classLoader(getClass().getClassLoader())
          .clusterId(hazelcastClusterId)
          .build();
    }

    clusterNodeId = nodeId != null ? nodeId : String.valueOf(generateClusterNodeId());

    // In client mode the cluster id is mule.clusterId itself, not a name taken from a Hazelcast
    // config.
    clusterId = clusterIdProp;
  }

  public String getClusterId() {
    return clusterId;
  }

  public String getClusterNodeId() {
    return clusterNodeId;
  }

  public HazelcastInstance getHazelcastInstance() {
    return hazelcastInstance;
  }

  public ConcurrentMap<String, Object> getUserContext() {
    return hazelcastInstance.getUserContext();
  }

  public void registerObjectStore(HazelcastObjectStore store) {
    hazelcastObjectStores.add(store);
  }

  public void unregisterObjectStore(HazelcastObjectStore store) {
    hazelcastObjectStores.remove(store);
  }

  public void initialise() throws MuleException {
    logger.info("Initializing Mule HA Module...");

    try {
      // The partition migration logger is added only in server mode and only when info logging is
      // on.
      if (logger.isInfoEnabled() && !isClientModeEnabled()) {
        hazelcastInstance.getPartitionService()
            .addMigrationListener(new HazelcastPartitionLogger(hazelcastInstance));
      }

      // Thread.start can run once per thread object; a second initialise throws
      // IllegalThreadStateException, wrapped here in DefaultMuleException.
      primaryNodePollingThread.start();

    } catch (Exception e) {
      throw new DefaultMuleException(e);
    }

    logger.info("Embedded space created");

  }

  public void dispose() {
    logger.info("Disposing Mule HA Module...");
    try {
      // Interrupting ends the locker's tryLock or wait with InterruptedException, and its finally
      // block releases the lock if this thread holds it.
      primaryNodePollingThread.interrupt();
      primaryNodePollingThread.join(LOCKER_THREAD_DISPOSE_TIMEOUT);

      // closing hazelcast maps
      for (HazelcastObjectStore store : hazelcastObjectStores) {
        // Stores are closed while the Hazelcast instance is still running.
        store.close();
      }

      if (hazelcastInstance != null) {
        try {
          hazelcastInstance.getLifecycleService().shutdown();
        } catch (Exception e) {
          logger.warn(e.getMessage());
          if (logger.isDebugEnabled()) {
            logger.debug(e.getMessage(), e);
          }
        } finally {
          // Cleared even when shutdown throws, so dispose never shuts the same instance down
          // twice.
          hazelcastInstance = null;
        }
      }

      // mule.clusterSize is cleared too, although setSystemProperties only sets the other two.
      System.clearProperty("mule.clusterId");
      System.clearProperty("mule.clusterNodeId");
      System.clearProperty("mule.clusterSize");

    } catch (InterruptedException e) {
      // Restores the interrupt flag that join cleared when it threw, so callers can still see it.
      Thread.currentThread().interrupt();
      logger.warn("Thread interrupted while disposing HA module", e);
    } catch (Exception e) {
      logger.warn("Exception disposing HA module", e);
    }
  }

  private void setSystemProperties() {
    System.setProperty("mule.clusterId", clusterId);
    System.setProperty("mule.clusterNodeId", String.valueOf(clusterNodeId));
  }

  @Override
  public boolean isPrimaryPollingInstance() {
    return isPoller;
  }

  @Override
  public void onNotification() {
    this.isPoller = true;
  }

  public static HazelcastClusterLocker createPrimaryNodePollingThread(HazelcastClusterManager hazelcastManager,
                                                                      CompositePrimaryClusterNodeNotifier clusterPrimaryNodeNotifier,
                                                                      int heartbeatTimeoutSecs) {
    return new HazelcastClusterLocker(getClusterPoolingLockId(hazelcastManager.clusterId), hazelcastManager.getHazelcastInstance(),
                                      clusterPrimaryNodeNotifier, heartbeatTimeoutSecs);
  }

  /**
   * For cluster id "c1" this gives "c1-mule.cluster.configfile"; a null id gives
   * "null-mule.cluster.configfile".
   */
  public static String getClusterPoolingLockId(String clusterId) {
    return clusterId + "-" + HAZELCAST_CONFIG_FILE_PROP;
  }

  static int generateClusterNodeId() {
    // The bound is exclusive, so ids range from 0 to Integer.MAX_VALUE - 1 and are never negative.
    return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
  }

  public void unregisterPrimaryNodeListener(PrimaryClusterNodeListener primaryClusterNodeListener) {
    clusterPrimaryNodeNotifier.unregisterListener(primaryClusterNodeListener);
  }

  public void registerPrimaryNodeListener(PrimaryClusterNodeListener primaryClusterNodeListener) {
    clusterPrimaryNodeNotifier.registerListener(primaryClusterNodeListener);
  }

  public ClusterStoreProfile getDefaultClusterStoreProfile() {
    return defaultClusterStoreProfile;
  }

  @Override
  public void terminate() {
    // Terminates the instance without graceful shutdown; unlike dispose it does not stop the
    // locker thread, close stores or clear system properties.
    getHazelcastInstance().getLifecycleService().terminate();
  }

  @Override
  public void shutdown() {
    // Graceful shutdown of the instance only, with none of the other cleanup steps dispose
    // performs.
    getHazelcastInstance().getLifecycleService().shutdown();
  }

  @Override
  public int size() {
    // Counts every current member the cluster view reports, the local member included.
    return hazelcastInstance.getCluster().getMembers().size();
  }

  @Override
  public InetSocketAddress getSocketAddress() {
    return getHazelcastInstance().getCluster().getLocalMember().getSocketAddress();
  }

  @Override
  public <K, V> ClusterMap<K, V> getMap(String mapId) {
    // computeIfAbsent creates at most one wrapper per map id, even when called concurrently, and
    // later calls return that same wrapper.
    return clusterMaps.computeIfAbsent(mapId, key -> new HazelcastClusterMap<>(hazelcastInstance.getMap(key)));
  }
}
