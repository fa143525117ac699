/*
 * Builds and owns the node's Hazelcast connection for a Mule cluster and tracks whether this node
 * is the primary polling node. The private constructor merges cluster settings from a ticket file
 * and system properties. It then either connects as a Hazelcast client or starts an embedded
 * member, configured from classpath XML or from the merged properties. create() adds a
 * primary-node notifier that the manager itself listens to, plus a static HazelcastLocker whose
 * lock id is derived from the cluster id. initialise() starts that locker, and dispose() stops it,
 * closes registered stores and shuts Hazelcast down.
 */
package com.garletia.mule.cluster.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.garletia.mule.cluster.boot.notification.CompositePrimaryClusterNodeNotifier;
import com.garletia.mule.cluster.boot.notification.PrimaryClusterNodeListener;
import com.garletia.mule.cluster.config.ClusterStoreProfile;
import com.garletia.mule.cluster.config.PerformanceStoreProfile;
import com.garletia.mule.cluster.config.ReliabileStoreProfile;
import com.garletia.mule.cluster.hazelcast.config.ClasspathXmlHazelcastConfig;
import com.garletia.mule.cluster.hazelcast.config.ClusterConfigLogger;
import com.garletia.mule.cluster.hazelcast.config.ClusterTicketFileLoader;
import com.garletia.mule.cluster.hazelcast.config.HazelcastPropertiesConfig;
import com.garletia.mule.cluster.hazelcast.config.SystemPropertiesConfigLoader;
import com.garletia.mule.cluster.hazelcast.serialization.ClusterDistributedObjectSerializer;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.mule.api.DefaultMuleException;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastManager implements PrimaryClusterNodeListener {

    /**
     * Hazelcast property read in create() for the locker's heartbeat timeout in seconds; it is
     * only consulted in server mode.
     */
    private static final String HAZELCAST_HEARTBEAT_TIMEOUT_KEY = "hazelcast.max.no.heartbeat.seconds";
    /**
     * Used when that property is absent or the node runs in client mode.
     */
    private static final int HAZELCAST_DEFAULT_HEARTBEAT_TIMEOUT_SECS = 500;
    /**
     * Milliseconds dispose() waits through Thread.join for the locker thread after interrupting
     * it.
     */
    private static final int LOCKER_THREAD_DISPOSE_TIMEOUT = 500;

    /**
     * Registry key under which HazelcastObjectStore.setMuleContext looks this manager up.
     */
    public static final String HAZELCAST_MANAGER_ID = "_muleHazelcastManager";
    private static final String HAZELCAST_DEFAULT_CONFIG_FILE_NAME = "hazelcast.xml";
    /**
     * createManager compares exception messages with this text to tell a missing cluster id, which
     * yields a null manager, from real configuration errors.
     */
    private static final String NO_CLUSTER_CONFIGURATION_MESSAGE = "instance cannot be created since there's no cluster configuration";
    /**
     * Names the classpath Hazelcast XML file and is also used as the suffix of the polling lock
     * id.
     */
    public static final String HAZELCAST_CONFIG_FILE_PROP = "mule.cluster.configfile";

    private static final Logger logger = LoggerFactory.getLogger(HazelcastManager.class);
    private static final ClusterConfigLogger hazelcastConfigLogger = new ClusterConfigLogger();

    /**
     * Ticket-file values are added first and system properties second, so a system property wins
     * for the same key.
     */
    private final Properties clusterConfigProperties;
    private HazelcastInstance hazelcastInstance;
    private List<HazelcastObjectStore> hazelcastObjectStores = new LinkedList<HazelcastObjectStore>();

    protected String clusterId;
    private int clusterNodeId;
    /**
     * Volatile because it is written by notifier callbacks and membership events and read through
     * isPrimaryPollingInstance.
     */
    private volatile boolean isPoller;
    private CompositePrimaryClusterNodeNotifier clusterPrimaryNodeNotifier;
    /**
     * Static, so all managers share it; each create() call replaces it, and initialise and dispose
     * act on the locker created last.
     */
    private static HazelcastLocker primaryNodePollingThread;
    /**
     * Stays the reliable profile unless the properties-based server path selects "performance";
     * the XML and client paths keep this default.
     */
    private ClusterStoreProfile defaultClusterStoreProfile = new ReliabileStoreProfile();

    /**
     * A missing mule.clusterId throws IllegalArgumentException with
     * NO_CLUSTER_CONFIGURATION_MESSAGE. Precondition and number-parsing failures in the server
     * path also surface as IllegalArgumentException or IllegalStateException, and createManager
     * turns those into RuntimeException.
     */
    private HazelcastManager() {
        ClusterTicketFileLoader clusterTicketFileLoader = new ClusterTicketFileLoader();
        SystemPropertiesConfigLoader systemPropertiesConfigLoader = new SystemPropertiesConfigLoader();
        Properties clusterTicketFileProperties = clusterTicketFileLoader.load();
        Properties clusterSystemPropertiesProperties = systemPropertiesConfigLoader.load();

        clusterConfigProperties = new Properties();
        clusterConfigProperties.putAll(clusterTicketFileProperties);
        clusterConfigProperties.putAll(clusterSystemPropertiesProperties);

        if (this.clusterConfigProperties.getProperty("mule.clusterId") == null) {
            throw new IllegalArgumentException(NO_CLUSTER_CONFIGURATION_MESSAGE);
        }

        if (this.clusterConfigProperties.getProperty("mule.clusterNodeId") == null) {
            // Without an explicit node id, a time-seeded random int passed through Math.abs is
            // used, so a draw of -42 becomes 42.
            int clusterNodeId = Math.abs(new Random(System.currentTimeMillis()).nextInt());
            // stored as a String so that getProperty can read it back
            this.clusterConfigProperties.setProperty("mule.clusterNodeId", String.valueOf(clusterNodeId));
        }

        // Routes Hazelcast's own logging through SLF4J before any instance is created.
        System.setProperty("hazelcast.logging.type", "slf4j");

        if (isClientModeEnabled()) {
            configureClientMode();
        } else
        {
            configureServerMode();
        }
    }

    private void configureServerMode()
    {
        // The file named by mule.cluster.configfile, defaulting to hazelcast.xml, is used only if
        // the class loader finds it; otherwise the configuration is built from properties.
        String hazelcastConfigFile = this.clusterConfigProperties.getProperty(HAZELCAST_CONFIG_FILE_PROP, HAZELCAST_DEFAULT_CONFIG_FILE_NAME);
        Config hazelcastConfig = new Config();
        URL hazelcastConfigResource = HazelcastManager.class.getClassLoader().getResource(hazelcastConfigFile);
        if (hazelcastConfigResource != null)
        {
            hazelcastConfig = new ClasspathXmlHazelcastConfig(hazelcastConfigFile).createConfig(hazelcastConfig);
            String nodeId = this.clusterConfigProperties.getProperty("mule.clusterNodeId");
            // The node id becomes the instance name, which is later parsed back into
            // clusterNodeId.
            hazelcastConfig.setInstanceName(nodeId);
        } else
        {
            // The multicast rules apply only when mule.cluster.multicastenabled is set: "false"
            // requires mule.cluster.nodes and "true" forbids it. With the property unset, both
            // checks pass whether or not nodes are given.
            boolean multicastExplicit = this.clusterConfigProperties.getProperty("mule.cluster.multicastenabled") != null;
            boolean multicastEnabled = Boolean.parseBoolean(this.clusterConfigProperties.getProperty("mule.cluster.multicastenabled"));
            String clusterNodes = this.clusterConfigProperties.getProperty("mule.cluster.nodes");

            Preconditions.checkArgument(this.clusterConfigProperties.getProperty("mule.clusterId") != null, "No cluster ID was specified.");
            Preconditions.checkState(!multicastExplicit || multicastEnabled || (clusterNodes != null), "Either enable Multicast or specify node IPs.");
            Preconditions.checkState(!multicastExplicit || !multicastEnabled || clusterNodes == null, "You can't enable Multicast and specify cluster nodes IPs at the same time.");

            hazelcastConfig = new HazelcastPropertiesConfig(this.clusterConfigProperties).createConfig(hazelcastConfig);

            String globalStoreProfile = this.clusterConfigProperties.getProperty("mule.cluster.storeprofile");
            if ("performance".equalsIgnoreCase(globalStoreProfile))
            {
                defaultClusterStoreProfile = new PerformanceStoreProfile();
            }
        }

        // The cluster serializer is registered on whichever configuration was built, before the
        // instance exists.
        ClusterDistributedObjectSerializer.configureInto(hazelcastConfig);

        hazelcastConfigLogger.log(hazelcastConfig);

        // The cluster id comes from the Hazelcast group name, not directly from mule.clusterId.
        // The instance name must be numeric, or Integer.valueOf throws NumberFormatException,
        // which createManager reports as invalid configuration.
        this.clusterId = hazelcastConfig.getGroupConfig().getName();
        this.clusterNodeId = Integer.valueOf(hazelcastConfig.getInstanceName());
        this.hazelcastInstance = Hazelcast.newHazelcastInstance(hazelcastConfig);
        this.hazelcastInstance.getCluster().addMembershipListener(createConnectionListener(this));
    }

    public void setAsPollingNode(boolean isPoller)
    {
        this.isPoller = isPoller;
    }

    public HazelcastLocker getPrimaryNodePollingThread()
    {
        return primaryNodePollingThread;
    }

    /**
     * When a member joins while this node holds the polling role, the flag is cleared first and
     * the locker is then told through notifyIfPollingNode. On a non-polling node the event is
     * ignored, and removals and attribute changes do nothing.
     */
    public static MembershipListener createConnectionListener(final HazelcastManager manager)
    {
        return new MembershipListener()
        {

            @Override
            public void memberAdded(MembershipEvent membershipEvent)
            {
                if (!manager.isPrimaryPollingInstance())
                {
                    return;
                }
                manager.setAsPollingNode(false);
                manager.getPrimaryNodePollingThread().notifyIfPollingNode();
            }

            @Override
            public void memberRemoved(MembershipEvent membershipEvent)
            {
            }

            @Override
            public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent)
            {
            }
        };
    }


    /**
     * Returns null only when mule.clusterId is missing. Every other IllegalArgumentException,
     * number format errors included, and every IllegalStateException becomes a RuntimeException
     * carrying the cause's message. The result has no notifier or locker yet; create() adds them.
     */
    public static HazelcastManager createManager() {
        HazelcastManager instance;
        try {
            instance = new HazelcastManager();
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
        }
        return instance;
    }

    /**
     * Synchronized on the class so concurrent calls do not interleave replacing the static locker.
     * It must run before initialise, dispose and the listener registration methods, which use the
     * notifier and locker it sets.
     */
    public static synchronized HazelcastManager create()
			throws InitialisationException {
        HazelcastManager instance = createManager();
        if (instance != null) {
            instance.clusterPrimaryNodeNotifier = new CompositePrimaryClusterNodeNotifier();
            instance.clusterPrimaryNodeNotifier.registerListener(instance);
            int heartbeatTimeout = HAZELCAST_DEFAULT_HEARTBEAT_TIMEOUT_SECS;

            if (!instance.isClientModeEnabled())
            {
                // In server mode the timeout is read from the Hazelcast config, so a value of
                // "120" gives 120 seconds; client mode always uses 500.
                String heartBeanTimeoutConfig = instance.getHazelcastInstance().getConfig().getProperty(HAZELCAST_HEARTBEAT_TIMEOUT_KEY);
                heartbeatTimeout = heartBeanTimeoutConfig != null ? Integer.valueOf(heartBeanTimeoutConfig) : heartbeatTimeout;
            }

            primaryNodePollingThread = createPrimaryNodePollingThread(instance, instance.clusterPrimaryNodeNotifier, heartbeatTimeout);
            // Publishes the cluster id and node id as system properties; dispose clears them.
            instance.setSystemProperties();
        }
        return instance;
    }

    public boolean isClientModeEnabled()
    {
        // Only "true", in any letter case, enables client mode; an absent or any other value means
        // server mode.
        String clientModeEnabled = clusterConfigProperties.getProperty("mule.cluster.clientmode", "false");
        return Boolean.parseBoolean(clientModeEnabled);
    }

    private void configureClientMode()
    {
        final String clusterNodes = clusterConfigProperties.getProperty("mule.cluster.nodes");
        final String nodeId = clusterConfigProperties.getProperty("mule.clusterNodeId");
        final String clusterId = clusterConfigProperties.getProperty("mule.clusterId");
        final String password  = clusterConfigProperties.getProperty("mule.cluster.clientclusterpassword");
        String hazelcastClusterId = clusterConfigProperties.getProperty("mule.cluster.clientclusterid");
        // Without a client cluster id the builder gets only the node addresses; otherwise it also
        // gets that id and mule.cluster.clientclusterpassword.
        if (hazelcastClusterId == null)
        {
            hazelcastInstance =
                    HazelcastClientInstanceBuilder.hazelcastClientInstanceBuilder()
                            .clusterNodes(clusterNodes)
                            .build();

        } else
        {
            hazelcastInstance =
                    HazelcastClientInstanceBuilder.hazelcastClientInstanceBuilder()
                            .clusterNodes(clusterNodes)
                            .clusterId(hazelcastClusterId)
                            .clusterPassword(password)
                            .build();

        }
        clusterNodeId = nodeId != null ? Integer.valueOf(nodeId) : new Random(System.currentTimeMillis()).nextInt();
        // Unlike server mode, the cluster id here is taken straight from mule.clusterId rather
        // than from a Hazelcast group name.
        this.clusterId = clusterId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public int getClusterNodeId() {
        return clusterNodeId;
    }

    public HazelcastInstance getHazelcastInstance()
    {
        return hazelcastInstance;
    }

    /**
     * Stores registered here are closed in dispose(); HazelcastObjectStore.dispose removes itself
     * again through unregisterObjectStore.
     */
    public void registerObjectStore(HazelcastObjectStore store)
    {
        hazelcastObjectStores.add(store);
    }

    public void unregisterObjectStore(HazelcastObjectStore store)
    {
        hazelcastObjectStores.remove(store);
    }

    public void initialise() throws MuleException
    {
        try
        {
            // The partition migration logger is attached only on embedded members and only when
            // INFO logging is on. Any failure, including starting the locker, is wrapped in
            // DefaultMuleException.
            if (logger.isInfoEnabled() && !isClientModeEnabled())
            {
                hazelcastInstance.getPartitionService().addMigrationListener(
                        new HazelcastPartitionLogger(hazelcastInstance));
            }

            // Requires create() to have built the locker.
            primaryNodePollingThread.start();
        } catch (Exception e)
        {
            throw new DefaultMuleException(e);
        }
        logger.info("Embedded space created");
    }

    public void dispose()
    {
        logger.info("Disposing Mule HA Module...");
        try
        {
            // The locker is stopped first, with a wait of at most LOCKER_THREAD_DISPOSE_TIMEOUT
            // ms. Stores are then marked closed, so they refuse writes before Hazelcast shuts
            // down.
            primaryNodePollingThread.interrupt();
            primaryNodePollingThread.join(LOCKER_THREAD_DISPOSE_TIMEOUT);
            for (HazelcastObjectStore store : hazelcastObjectStores) {
                store.close();
            }

            if (hazelcastInstance != null)
            {
                try
                {
                    // A shutdown failure is logged at warn, and the reference is cleared either
                    // way, so a second dispose skips the shutdown.
                    hazelcastInstance.getLifecycleService().shutdown();
                } catch (Exception e)
                {
                    logger.warn(e.getMessage());
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(e.getMessage(), e);
                    }
                }
                hazelcastInstance = null;
            }

            // Removes the properties set by setSystemProperties, together with mule.clusterSize.
            System.clearProperty("mule.clusterId");
            System.clearProperty("mule.clusterNodeId");
            System.clearProperty("mule.clusterSize");

        } catch (Exception e)
        {
            // Any exception from the steps above is logged here rather than thrown to the caller.
            logger.warn("Exception disposing HA module", e);
        }
    }

    private void setSystemProperties() {
        System.setProperty("mule.clusterId", clusterId);
        System.setProperty("mule.clusterNodeId", String.valueOf(clusterNodeId));
    }

    public boolean isPrimaryPollingInstance()
    {
        return isPoller;
    }

    /**
     * Reached through the notifier that create() registers this manager with; it marks this node
     * as the poller.
     */
    @Override
    public void onNotification()
    {
        setAsPollingNode(true);
    }

    public static HazelcastLocker createPrimaryNodePollingThread(HazelcastManager hazelcastManager, CompositePrimaryClusterNodeNotifier clusterPrimaryNodeNotifier, int heartbeatTimeoutSecs)
    {
        return new HazelcastLocker(getClusterPoolingLockId(hazelcastManager.clusterId),
                hazelcastManager.getHazelcastInstance(), clusterPrimaryNodeNotifier, heartbeatTimeoutSecs);

    }

    private static String getClusterPoolingLockId(String clusterId)
    {
        // For cluster id "prod" the lock id is "prod-mule.cluster.configfile", so all nodes with
        // the same cluster id use the same lock name.
        return clusterId + "-" + HAZELCAST_CONFIG_FILE_PROP;
    }

    public void unregisterPrimaryNodeListener(PrimaryClusterNodeListener primaryClusterNodeListener)
    {
        // Uses the notifier built in create(), so create() must have run first.
        clusterPrimaryNodeNotifier.unregisterListener(primaryClusterNodeListener);
    }

    public void registerPrimaryNodeListener(PrimaryClusterNodeListener primaryClusterNodeListener)
    {
        clusterPrimaryNodeNotifier.registerListener(primaryClusterNodeListener);
    }

    /**
     * Returns the performance profile only when the properties-based server path read
     * "performance" from mule.cluster.storeprofile.
     */
    public ClusterStoreProfile getDefaultClusterStoreProfile() {
        return defaultClusterStoreProfile;
    }
}
