/*
 * Plugs a Hazelcast-backed cluster into the Mule runtime lifecycle: initialise checks entitlement
 * and builds a HazelcastClusterManager, and dispose tears it down so the extension can be
 * initialised again. Whether hazelcastManager is null is the switch the rest depends on. When it
 * is set, onArtifactCreated replaces each artifact's lock provider, object stores, time supplier,
 * queue manager and cluster service with cluster versions as the global cluster config allows, and
 * onArtifactInitialised records the artifact's context and backup count. The clustering ticket is
 * a properties file under the Mule base, written by putClusteringTicket and read back by
 * getClusteringTicket. Membership listeners turn Hazelcast member events into ClusterMemberInfo
 * values.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.cluster.InitialMembershipEvent;
import com.hazelcast.cluster.InitialMembershipListener;
import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.api.ClusterMemberInfo;
import com.garletia.mule.runtime.module.cluster.api.ClusteringTicket;
import com.garletia.mule.runtime.module.cluster.api.notification.ClusterMembershipEvent;
import com.garletia.mule.runtime.module.cluster.api.notification.ClusterMembershipListener;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;
import com.garletia.mule.runtime.module.cluster.internal.boot.ClusterLicenseCheck;
import com.garletia.mule.runtime.module.cluster.internal.boot.ClusterSupportAgent;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterConfigExtension;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterSplashScreen;
import com.garletia.mule.runtime.module.cluster.internal.config.ClusterStoreProfile;
import com.garletia.mule.runtime.module.cluster.internal.lock.HazelcastLockProvider;
import com.garletia.mule.runtime.module.cluster.internal.vm.ClusterQueueManager;
import com.garletia.mule.runtime.module.cluster.internal.vm.SwitchingClusterQueueManager;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.time.TimeSupplier;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.lock.ServerLockFactory;
import org.mule.runtime.core.internal.util.StandaloneServerUtils;
import org.mule.runtime.globalconfig.api.GlobalConfigLoader;
import org.mule.runtime.globalconfig.api.cluster.ClusterConfig;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for Mule cluster extension.
 */
public class HazelcastClusterCoreExtension implements ClusterCoreExtension {

  private static final Logger LOGGER = LoggerFactory.getLogger(HazelcastClusterCoreExtension.class);
  private static final Logger SPLASH_LOGGER = LoggerFactory.getLogger("org.mule.runtime.core.internal.logging");
  /**
   * Cached entitlement result: null until checkClusterEntitlement first runs, then TRUE or FALSE;
   * isClusteringLicensed relies on it being set even when the check throws.
   */
  private Boolean clusteringLicensed;
  protected HazelcastClusterManager hazelcastManager;
  /**
   * Guards initialise against running twice; it is set only after a successful start and cleared
   * by dispose.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * Read once per instance at construction; its feature flags decide both the container lock
   * provider and which services onArtifactCreated overrides.
   */
  private final ClusterConfig clusterConfig = GlobalConfigLoader.getClusterConfig();
  private ClassLoaderRepository classLoaderRepository;
  private ServerLockFactory serverLockFactory;
  private HttpService httpService;

  public HazelcastClusterCoreExtension() {}

  public HazelcastClusterCoreExtension(ClassLoaderRepository classLoaderRepository, ServerLockFactory serverLockFactory) {
    this.classLoaderRepository = classLoaderRepository;
    this.serverLockFactory = serverLockFactory;
  }

  public HazelcastClusterCoreExtension(ClassLoaderRepository classLoaderRepository, ServerLockFactory serverLockFactory,
                                       HttpService httpService) {
    this(classLoaderRepository, serverLockFactory);
    this.httpService = httpService;
  }

  @Inject
  public void setClassLoaderRepository(ClassLoaderRepository classLoaderRepository) {
    this.classLoaderRepository = classLoaderRepository;
  }

  @Inject
  public void setServerLockFactory(ServerLockFactory serverLockFactory) {
    this.serverLockFactory = serverLockFactory;
  }

  @Inject
  public void setHttpService(HttpService httpService) {
    this.httpService = httpService;
  }

  @Override
  public String getName() {
    return "Mule Clustering Core Extension";
  }

  @Override
  public synchronized void initialise() throws InitialisationException {
    // Multiple services (e.g. lock manager, queue) register custom services that leverage on
    // this synchronized methods.
    // While synchronizing we also want to make sure that wrong calls don't initialize the cluster
    // multiple times
    if (!initialized.get()) {
      try {
        // When a duplicate server instance is requested the method returns before initialized is
        // set, so a later call runs the whole check again.
        if (HazelcastClusterManager.isDuplicateHazelCastServerInstanceRequested()) {
          // No cluster manager created so we return
          return;
        }
        hazelcastManager = createHazelcastManager();
        // With no manager the splash screen is built from empty properties, but it is still logged
        // once initialization completes.
        ClusterSplashScreen clusterSplashScreen =
            new ClusterSplashScreen(hazelcastManager == null ? new Properties() : hazelcastManager.getClusterConfigProperties());
        if (hazelcastManager != null) {
          // The entitlement check runs before the manager starts; its InitialisationException is a
          // MuleException, so a failed check also reaches the cleanup below.
          checkClusterEntitlement();
          hazelcastManager.initialise();
          if (clusterConfig.getLockFactoryConfig().isEnabled()) {
            // The container-wide lock factory gets a provider scoped to the name container, while
            // each application gets one scoped to its own name in onArtifactCreated.
            serverLockFactory.setLockProvider(getLockProvider("container"));
          }
        }
        // We mark the cluster as initialized only if the previous operation is successful.
        // This way it won't remain in a disposed state making the class non reusable if something fails
        initialized.set(true);
        SPLASH_LOGGER.info(clusterSplashScreen.toString());
      } catch (MuleException e) {
        try {
          // Disposing and clearing the field leaves isClusterEnabled false; a failure during
          // disposal is only logged, so the original cause is still rethrown.
          if (hazelcastManager != null) {
            hazelcastManager.dispose();
            hazelcastManager = null;
          }
        } catch (Exception ex) {
          LOGGER.warn("Exception disposing of HazelcastClusterManager", ex);
        }
        throw new InitialisationException(e, this);
      }
    }
  }

  protected HazelcastClusterManager createHazelcastManager() throws InitialisationException {
    // The HTTP client is what the discovery strategy talks to the discovery endpoint with.
    HttpClient httpClient = null;
    if (httpService != null) {
      // The client is named after this extension and started before being handed over; with no
      // HttpService the manager receives null.
      httpClient = httpService.getClientFactory().create(getName());
      httpClient.start();
    }
    return HazelcastClusterManager.create(classLoaderRepository, httpClient);
  }

  @Override
  public void dispose() {
    // Clearing both the manager and the flag lets the next initialise call build a new cluster.
    if (hazelcastManager != null) {
      hazelcastManager.dispose();
      hazelcastManager = null;
    }
    initialized.set(false);
  }

  @Override
  public ClusteringTicket getClusteringTicket() {
    final Properties clusterProperties = new Properties();
    FileInputStream ticketStream = null;
    try {
      // A missing file or an unset Mule base surfaces as MuleRuntimeException.
      ticketStream = new FileInputStream(getTicketFile());
      clusterProperties.load(ticketStream);
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    } finally {
      IOUtils.closeQuietly(ticketStream);
    }
    String id = clusterProperties.getProperty("mule.clusterId");
    // A missing or non-numeric node id or cluster size throws NumberFormatException here, before
    // the cluster id is checked.
    int nodeNumber = Integer.parseInt(clusterProperties.getProperty("mule.clusterNodeId"));
    int clusterSize = Integer.parseInt(clusterProperties.getProperty("mule.clusterSize"));
    String nodeIPs = clusterProperties.getProperty("mule.cluster.nodes");
    final String networkInterfaces = clusterProperties.getProperty("mule.cluster.networkinterfaces");
    final String multicastEnabled = clusterProperties.getProperty("mule.cluster.multicastenabled");
    final String tcpInboundPortProperty = clusterProperties.getProperty("mule.cluster.tcpinboundport");

    // The port is optional and becomes null when absent; multicast becomes false when absent,
    // since Boolean.parseBoolean(null) is false.
    final Integer tcpInboundPort = tcpInboundPortProperty == null ? null : Integer.parseInt(tcpInboundPortProperty);
    // A file without mule.clusterId counts as no ticket and yields null.
    return id == null ? null
        : new ClusteringTicket(id, nodeNumber, clusterSize, nodeIPs, networkInterfaces, Boolean.parseBoolean(multicastEnabled),
                               tcpInboundPort);
  }

  public boolean isClusteringLicensed() {
    // Runs the check lazily once; the exception is swallowed because checkClusterEntitlement has
    // already stored TRUE or FALSE before returning or throwing.
    if (clusteringLicensed == null) {
      try {
        checkClusterEntitlement();
      } catch (Exception e) { // we have clusteringLicensed available to return the state, no need to throw here
      }
    }
    return clusteringLicensed;
  }

  @Override
  public void putClusteringTicket(ClusteringTicket ticket) {
    final Properties clusterProperties = new Properties();
    clusterProperties.setProperty("mule.clusterId", ticket.getClusterId());
    clusterProperties.setProperty("mule.clusterNodeId", Integer.toString(ticket.getNodeNumber()));
    clusterProperties.setProperty("mule.clusterSize", Integer.toString(ticket.getClusterSize()));
    // Schema is always partitioned-sync2backup
    clusterProperties.setProperty("mule.clusterSchema", "partitioned-sync2backup");
    // Empty node lists and interfaces are left out, so reading the ticket back gives null for
    // them.
    if (StringUtils.isNotEmpty(ticket.getNodeIPs())) {
      clusterProperties.setProperty("mule.cluster.nodes", ticket.getNodeIPs());
    }
    if (StringUtils.isNotEmpty(ticket.getConfiguredNetworkInterfaces())) {
      clusterProperties.setProperty("mule.cluster.networkinterfaces", ticket.getConfiguredNetworkInterfaces());
    }
    // Multicast is always written, while the port is written only when set, matching the null
    // handling in getClusteringTicket.
    clusterProperties.setProperty("mule.cluster.multicastenabled", String.valueOf(ticket.isMulticastEnabled()));
    if (ticket.getTcpInboundPort() != null) {
      clusterProperties.setProperty("mule.cluster.tcpinboundport", String.valueOf(ticket.getTcpInboundPort()));
    }
    FileOutputStream ticketStream = null;
    try {
      // FileOutputStream replaces any existing ticket file, and the .mule directory must already
      // exist, otherwise the stream fails and a MuleRuntimeException is thrown.
      ticketStream = new FileOutputStream(getTicketFile());
      clusterProperties.store(ticketStream, "Mule cluster properties");
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    } finally {
      IOUtils.closeQuietly(ticketStream);
    }
  }

  @Override
  public boolean isClusterEnabled() {
    // Cluster mode depends only on whether initialise produced a manager, not on the ticket or the
    // entitlement.
    return hazelcastManager != null;
  }

  @Override
  public void removeClusteringTicket() {
    try {
      final File ticketFile = getTicketFile();
      // A missing file is not an error; only a file that exists but cannot be deleted raises the
      // exception.
      if (ticketFile.exists() && !ticketFile.delete()) {
        throw new IOException("Unable to delete " + ticketFile.getPath());
      }
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }
  }

  public String getCurrentClusterId() {
    if (hazelcastManager != null) {
      return hazelcastManager.getClusterId();
    }
    return null;
  }

  /**
   * Resolves the .mule/mule-cluster.properties file under the Mule base directory, failing with
   * IOException when no Mule base is configured.
   */
  public static File getTicketFile() throws IOException {
    File muleBase = StandaloneServerUtils.getMuleBase().orElse(null);
    if (muleBase == null) {
      throw new IOException("Mule base is not set!");
    }
    return new File(new File(muleBase, ".mule"), "mule-cluster.properties");
  }

  private void checkClusterEntitlement() throws InitialisationException {
    // Any exception from the license check is recorded as FALSE and rethrown wrapped, so callers
    // deal with one checked type.
    try {
      ClusterLicenseCheck.checkClusterEntitlement();
      clusteringLicensed = Boolean.TRUE;
    } catch (Exception e) {
      clusteringLicensed = Boolean.FALSE;
      throw new InitialisationException(e, this);
    }
  }

  /**
   * Start and stop have nothing to do; the cluster is built in initialise and released in dispose.
   */
  @Override
  public void start() throws MuleException {}

  @Override
  public void stop() throws MuleException {}

  /**
   * Runs the license check afresh on each call and maps any failure to false, without touching the
   * cached clusteringLicensed value.
   */
  public static boolean isClusteringEnabled() throws Exception {
    try {
      ClusterLicenseCheck.checkClusterEntitlement();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  @Override
  public void onArtifactCreated(ArtifactType type, String appName, CustomizationService customizationService) {
    // Artifacts get no cluster services unless initialise created a manager; each block below is
    // gated by its own flag in the global cluster config.
    if (hazelcastManager != null) {
      if (clusterConfig.getLockFactoryConfig().isEnabled()) {
        // The lambda builds the provider when the interceptor runs, scoping locks to this
        // application's name.
        customizationService.interceptDefaultServiceImpl("_muleLockProvider",
                                                         (serviceInterceptor) -> serviceInterceptor
                                                             .overrideServiceImpl(getLockProvider(appName)));
      }
      if (clusterConfig.getObjectStoreConfig().isEnabled()) {
        // One factory per artifact, shared by both default object store overrides.
        HazelcastObjectStoreFactory hazelcastObjectStoreFactory = new HazelcastObjectStoreFactory(hazelcastManager);
        registerBaseObjectStores(hazelcastObjectStoreFactory, customizationService);
      }
      if (clusterConfig.getTimeSupplierConfig().isEnabled()) {
        customizationService
            .interceptDefaultServiceImpl("_muleTimeSupplier",
                                         (serviceInterceptor) -> serviceInterceptor
                                             .overrideServiceImpl(getHazelcastTimeSupplier(hazelcastManager)));
      }
      if (clusterConfig.getQueueManager().isEnabled()) {
        registerQueueManager(customizationService);
      }
      if (clusterConfig.getClusterService().isEnabled()) {
        customizationService.interceptDefaultServiceImpl("_muleClusterService",
                                                         (serviceInterceptor) -> serviceInterceptor
                                                             .overrideServiceImpl(new HazelcastClusterService(hazelcastManager)));
      }
      // The manager and the support agent are registered for every artifact whenever clustering is
      // on, whatever the feature flags say.
      customizationService.registerCustomServiceImpl("_muleClusterManager", hazelcastManager);
      registerAgent(customizationService);
    }
  }

  private HazelcastLockProvider getLockProvider(String appName) {
    // Locks are keyed by the current cluster id, the Hazelcast instance and the given scope name.
    return new HazelcastLockProvider(hazelcastManager.getClusterId(), hazelcastManager.getHazelcastInstance(), appName);
  }

  private TimeSupplier getHazelcastTimeSupplier(HazelcastClusterManager clusterManager) {
    // Client mode uses the executor-based supplier that makes a remote call; member mode reads
    // time through the Hazelcast instance.
    if (clusterManager.isClientModeEnabled()) {
      return new HazelcastClientModeTimeSupplier(hazelcastManager);
    } else {
      return new HazelcastTimeSupplier(hazelcastManager.getHazelcastInstance());
    }
  }

  @Override
  public void onArtifactInitialised(ArtifactType type, String artifactName, Registry registry) {
    // The Optional is read with get, so a registry without _muleContext throws
    // NoSuchElementException.
    MuleContext context = registry.<MuleContext>lookupByName("_muleContext").get();
    ClusterConfigExtension clusterConfig = context.getConfiguration().getExtension(ClusterConfigExtension.class);
    // Without a cluster, an app-level cluster config is ignored and only logged as a warning.
    if (hazelcastManager == null) {
      if (clusterConfig != null) {
        LOGGER.warn("Cluster configuration found for the applications. As application is not deployed in a cluster it won't be used.");
      }
      return;
    }
    // Keeps the artifact's context under its name in the manager's user context until
    // onUndeploymentSuccess removes it.
    hazelcastManager.getUserContext().put(artifactName, context);
    ClusterStoreProfile clusterStoreProfile =
        clusterConfig == null ? hazelcastManager.getDefaultClusterStoreProfile() : clusterConfig.getClusterStoreProfile();
    configureObjectStoreBackups(clusterStoreProfile, artifactName);
  }

  @Override
  public void onUndeploymentSuccess(ArtifactType type, String artifactName) {
    if (hazelcastManager != null) {
      hazelcastManager.getUserContext().remove(artifactName);
    }
  }

  private void registerBaseObjectStores(HazelcastObjectStoreFactory hazelcastObjectStoreFactory,
                                        CustomizationService customizationService) {

    // Registering default object stores that will be exposed to the apps if they ask for the default object store
    customizationService.interceptDefaultServiceImpl("_defaultInMemoryObjectStore",
                                                     (serviceInterceptor) -> serviceInterceptor
                                                         .overrideServiceImpl(hazelcastObjectStoreFactory
                                                             .createDefaultInMemoryObjectStore()));
    customizationService.interceptDefaultServiceImpl("_defaultPersistentObjectStore",
                                                     (serviceInterceptor) -> serviceInterceptor
                                                         .overrideServiceImpl(hazelcastObjectStoreFactory
                                                             .createDefaultPersistentObjectStore()));
  }

  private void registerAgent(CustomizationService customizationService) {
    ClusterSupportAgent agent = new ClusterSupportAgent();
    customizationService.registerCustomServiceImpl("_muleClusterSupportAgent", agent);
  }

  private void registerQueueManager(CustomizationService customizationService) {
    // The cluster queue manager is wrapped in a switching manager that gets the manager's default
    // store profile, not the app's own profile.
    ClusterQueueManager clusterQueueManager = new ClusterQueueManager(hazelcastManager);
    customizationService
        .interceptDefaultServiceImpl("_muleQueueManager",
                                     (serviceInterceptor) -> serviceInterceptor
                                         .overrideServiceImpl(new SwitchingClusterQueueManager(clusterQueueManager,
                                                                                               hazelcastManager
                                                                                                   .getDefaultClusterStoreProfile())));
  }

  private void configureObjectStoreBackups(ClusterStoreProfile clusterStoreProfile, String appName) {
    if (!hazelcastManager.isClientModeEnabled()) {
      int numberOfBackups = clusterStoreProfile.getObjectStoreNumberOfBackups();
      // The map config pattern is the app's object store prefix plus a wildcard, so every object
      // store map of that app gets the same backup count; this changes only the local member's
      // config, which is why client mode skips it.
      hazelcastManager.getHazelcastInstance().getConfig().getMapConfig(HazelcastObjectStore.getObjectStorePrefix(appName) + "*")
          .setBackupCount(numberOfBackups);
    } else if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("The client queue number of backups will be ignored. Server configuration will be honoured");
    }
  }

  @Deprecated
  public HazelcastClusterManager getHazelcastManager() {
    return hazelcastManager;
  }

  @Override
  public HazelcastClusterManager getClusterManager() {
    return hazelcastManager;
  }

  @Override
  public void registerPrimaryNodeListener(PrimaryClusterNodeListener primaryClusterNodeListener) {
    // Without a cluster the listener is silently dropped.
    if (!isClusterEnabled()) {
      return;
    }
    getHazelcastManager().registerPrimaryNodeListener(primaryClusterNodeListener);
  }

  @Override
  public String registerClusterMembershipListener(final ClusterMembershipListener listener) {
    // Returns null when not clustered; otherwise it returns the Hazelcast registration UUID as a
    // string, which unregisterClusterMembershipListener parses back.
    if (!isClusterEnabled()) {
      return null;
    }
    return getHazelcastManager().getHazelcastInstance().getCluster()
        .addMembershipListener(new InitialMembershipListener() {

          @Override
          public void init(InitialMembershipEvent event) {
            // Each member is flagged primary when it is this node, compared by UUID with the local
            // member, and this node is the primary one.
            final Set<ClusterMemberInfo> collectedMembersInfo =
                event.getMembers().stream()
                    .map((m) -> getClusterMemberInfo(resolvePrimaryPollingInstance(m), m))
                    .collect(Collectors.toSet());

            listener.init(collectedMembersInfo);
          }

          @Override
          public void memberAdded(MembershipEvent event) {
            // memberAdded and memberRemoved wrap the member in a ClusterMembershipEvent of the
            // matching type, using the same primary rule as init.
            listener.memberAdded(new ClusterMembershipEvent(ClusterMembershipEvent.MembershipEventType.MEMBER_ADDED,
                                                            getClusterMemberInfo(resolvePrimaryPollingInstance(event.getMember()),
                                                                                 event.getMember())));
          }

          @Override
          public void memberRemoved(MembershipEvent event) {
            listener.memberRemoved(new ClusterMembershipEvent(ClusterMembershipEvent.MembershipEventType.MEMBER_REMOVED,
                                                              getClusterMemberInfo(resolvePrimaryPollingInstance(event
                                                                  .getMember()), event.getMember())));
          }

          private boolean resolvePrimaryPollingInstance(final Member member) {
            // Example: in a three-node cluster where this node holds primary polling, only its own
            // entry gets true and the other two get false.
            return member.getUuid().equals(hazelcastManager.getHazelcastInstance().getCluster()
                .getLocalMember().getUuid()) && hazelcastManager.isPrimaryPollingInstance();
          }
        }).toString();
  }

  @Override
  public boolean unregisterClusterMembershipListener(final String listenerRegistrationId) {
    // The id must come from registerClusterMembershipListener; a string that is not a UUID makes
    // UUID.fromString throw IllegalArgumentException.
    return getHazelcastManager().getHazelcastInstance().getCluster()
        .removeMembershipListener(UUID.fromString(listenerRegistrationId));
  }

  @Override
  public ClusterMemberInfo getClusterMemberInfo() {
    // Describes the local member using the manager's own primary polling flag.
    HazelcastInstance hazelcastInstance = hazelcastManager.getHazelcastInstance();
    Member clusterLocalMember = hazelcastInstance.getCluster().getLocalMember();

    return getClusterMemberInfo(hazelcastManager.isPrimaryPollingInstance(), clusterLocalMember);
  }

  public ClusterMemberInfo getClusterMemberInfo(final boolean primaryPollingInstance, final Member clusterLocalMember) {
    // The primary flag is taken from the caller, which resolves it for each member.
    return new ClusterMemberInfo(clusterLocalMember.getUuid().toString(), primaryPollingInstance,
                                 clusterLocalMember.getSocketAddress().getAddress().getHostAddress(),
                                 clusterLocalMember.getSocketAddress().getPort());
  }

  @Override
  public void setContainerClassLoader(ArtifactClassLoader containerClassLoader) {
    // Nothing to do
  }

}
