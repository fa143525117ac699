/*
 * Turns "mule.*" cluster properties into Hazelcast settings by mutating the supplied default
 * config in place and returning that same instance. createConfig runs a fixed series of steps,
 * each reading its own keys and leaving settings untouched where a key is absent, except for steps
 * that always write. Discovery is reduced to exactly one of TCP/IP or multicast, and the Hazelcast
 * shutdown hook is always disabled last. Malformed numeric values surface as exceptions: a bad
 * quorum size is wrapped in a MuleRuntimeException, while other bad numbers throw
 * NumberFormatException directly.
 */
package com.garletia.mule.cluster.hazelcast.config;

import com.hazelcast.config.Config;
import com.hazelcast.config.InterfacesConfig;
import com.hazelcast.config.ListenerConfig;
import com.garletia.mule.cluster.hazelcast.config.persistence.JdbcMapStoreConfigConfigurator;
import com.garletia.mule.cluster.hazelcast.config.quorum.HazelcastQuorumConfigurator;
import com.garletia.mule.cluster.hazelcast.listener.ClusterMembershipListener;
import com.garletia.mule.cluster.hazelcast.persistence.JdbcMapStoreCustomSerializer;

import java.util.Properties;
import java.util.Random;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.MessageFactory;

public class HazelcastPropertiesConfig implements HazelcastConfig
{

    private static final String HAZELCAST_JMX_KEY = "hazelcast.jmx";
    private static final String FALSE_PROP = "false";
    /**
     * Always written as "false" by createConfig, whatever the input properties say.
     */
    public static final String HAZELCAST_SHUTDOWNHOOK_PROPERTY = "hazelcast.shutdownhook.enabled";
    public static final String CLUSTER_MANAGEMENTCENTER_URL = "mule.cluster.managementcenterurl";
    public static final String INVALID_QUORUM_SIZE_MESSAGE_PREFIX = "Invalid value for cluster quorum size: ";
    private Properties clusterProperties;
    private MuleDistributedObjectConfigurator muleDistributedObjectConfigurator = new MuleDistributedObjectConfigurator();

    public HazelcastPropertiesConfig(Properties properties)
    {
        this.clusterProperties = properties;
    }

    /**
     * readBackData defaults to false and backups to 1. A non-numeric "mule.cluster.backupnodes"
     * throws NumberFormatException here, before any setting has been changed. The same backup
     * count is applied to both the wildcard map and queue configs.
     */
    @Override
    public Config createConfig(Config defaultClusterConfig)
    {

        // Boolean.valueOf yields true only for "true" in any letter case; values such as "yes" or
        // "1" become false.
        boolean readBackData = Boolean.valueOf(clusterProperties.getProperty("mule.cluster.readbackdata", FALSE_PROP));
        Integer backups = Integer.valueOf(clusterProperties.getProperty("mule.cluster.backupnodes", "1"));

        configureClusterGroup(defaultClusterConfig);

        configNetworkInterfacesRestriction(defaultClusterConfig);

        configureNodeDiscoveryMode(defaultClusterConfig);

        configureInboundAndOutboundPorts(defaultClusterConfig);

        muleDistributedObjectConfigurator.configure(defaultClusterConfig, readBackData, backups);

        configureClusterQuorum(defaultClusterConfig);

        configureJdbcMapStore(defaultClusterConfig);

        configureManagementCenter(defaultClusterConfig);

        configureListeners(defaultClusterConfig);

        configureJMX(defaultClusterConfig);

        disableHazelcastShutdownHook(defaultClusterConfig);

        return defaultClusterConfig;
    }

    /**
     * Setting an explicit inbound port turns off auto-increment, so the node binds to exactly that
     * port instead of trying the next one when it is taken. Only a single outbound port can be
     * added through these properties.
     */
    private void configureInboundAndOutboundPorts(Config clusterConfig)
    {
        String inboundPort = clusterProperties.getProperty("mule.cluster.tcpinboundport");
        if (inboundPort != null)
        {
            //disable autoincrement as there is a specific port set
            clusterConfig.getNetworkConfig().setPortAutoIncrement(false);
            clusterConfig.getNetworkConfig().setPort(Integer.valueOf(inboundPort));
        }

        String outboundPort = clusterProperties.getProperty("mule.cluster.tcpoutboundport");
        if (outboundPort != null)
        {
            clusterConfig.getNetworkConfig().addOutboundPort(Integer.valueOf(outboundPort));
        }
    }

    /**
     * Always overwrites the management center settings: with no properties, it is disabled and its
     * URL set to null, replacing anything the default config had.
     */
    private void configureManagementCenter(Config clusterConfig)
    {
        boolean managementCenterEnabled = Boolean.valueOf(clusterProperties.getProperty("mule.cluster.managementcenterenabled", FALSE_PROP));
        String managementCenterUrl = clusterProperties.getProperty("mule.cluster.managementcenterurl", null);

        clusterConfig.getManagementCenterConfig().setEnabled(managementCenterEnabled);
        clusterConfig.getManagementCenterConfig().setUrl(managementCenterUrl);
    }

    private void disableHazelcastShutdownHook(Config clusterConfig)
    {
        clusterConfig.setProperty(HAZELCAST_SHUTDOWNHOOK_PROPERTY, FALSE_PROP);
    }

    /**
     * Without "mule.clusterNodeId" the instance name is a random int, for example "-184532", so it
     * differs on every start. Cluster id and password fall back to the values already in the group
     * config.
     */
    private void configureClusterGroup(Config clusterConfig)
    {
        String nodeId = clusterProperties.getProperty("mule.clusterNodeId", String.valueOf(new Random().nextInt()));
        String clusterId = clusterProperties.getProperty("mule.clusterId", clusterConfig.getGroupConfig().getName());
        String password = clusterProperties.getProperty("mule.password", clusterConfig.getGroupConfig().getPassword());

        clusterConfig.getGroupConfig().setName(clusterId);
        clusterConfig.getGroupConfig().setPassword(password);
        clusterConfig.setInstanceName(nodeId);
    }


    /**
     * Runs only when the key is present. A value such as "abc" fails with the message "Invalid
     * value for cluster quorum size: abc". Validation of the parsed number is left to
     * HazelcastQuorumConfigurator.
     */
    private void configureClusterQuorum(Config clusterConfig)
    {
        if (clusterProperties.containsKey("mule.cluster.quorumsize"))
        {
            String quorumSizeString = clusterProperties.getProperty("mule.cluster.quorumsize");

            try
            {
                int quorumSize = Integer.valueOf(quorumSizeString);
                HazelcastQuorumConfigurator.configureClusterQuorum(clusterConfig, quorumSize);
            }
            catch (NumberFormatException e)
            {
                throw new MuleRuntimeException(MessageFactory.createStaticMessage(INVALID_QUORUM_SIZE_MESSAGE_PREFIX + quorumSizeString));
            }
        }
    }

    /**
     * The map store is configured only when URL, driver and query strategy are all set; username
     * and password are passed through even when null.
     */
    private void configureJdbcMapStore(Config clusterConfig)
    {
        String jdbcStoreUrl = clusterProperties.getProperty("mule.cluster.jdbcstoreurl");
        String jdbcStoreUsername = clusterProperties.getProperty("mule.cluster.jdbcstoreusername");
        String jdbcStorePassword = clusterProperties.getProperty("mule.cluster.jdbcstorepassword");
        String jdbcStoreDriver = clusterProperties.getProperty("mule.cluster.jdbcstoredriver");
        String jdbcStoreQueryStrategy = clusterProperties.getProperty("mule.cluster.jdbcstorequerystrategy");
        if (jdbcStoreUrl != null && jdbcStoreDriver != null && jdbcStoreQueryStrategy != null)
        {
            JdbcMapStoreConfigConfigurator.configure(clusterConfig, jdbcStoreUrl, jdbcStoreDriver, jdbcStoreUsername, jdbcStorePassword, jdbcStoreQueryStrategy, new JdbcMapStoreCustomSerializer());
        }
    }

    /**
     * Only when the key is present is "hazelcast.jmx" set, copied verbatim without validation;
     * otherwise the Hazelcast default is left alone.
     */
    private void configureJMX(Config clusterConfig)
    {
        if (clusterProperties.containsKey("mule.cluster.jmxenabled"))
        {
            String jMXEnabled = clusterProperties.getProperty("mule.cluster.jmxenabled", FALSE_PROP);
            clusterConfig.setProperty(HAZELCAST_JMX_KEY, jMXEnabled);
        }
    }

    /**
     * Adds the membership listener by class name only when the property is present and equals
     * "true", ignoring case.
     */
    private void configureListeners(Config clusterConfig)
    {
        if (clusterProperties.containsKey("mule.cluster.listenersenabled"))
        {
            boolean listenersEnabled = Boolean.valueOf(clusterProperties.getProperty("mule.cluster.listenersenabled", FALSE_PROP));
            if (listenersEnabled)
            {
                clusterConfig.addListenerConfig(new ListenerConfig(ClusterMembershipListener.class.getName()));
            }
        }
    }

    /**
     * Any value for "mule.cluster.nodes" selects TCP/IP discovery; otherwise multicast is used
     * with the default group and port unless overridden. Both the multicast port and the TCP/IP
     * timeout, which defaults to 20 seconds, are parsed up front. A non-numeric value in either
     * throws even when its mode is not chosen.
     */
    private void configureNodeDiscoveryMode(Config clusterConfig)
    {
        String multicastGroup = clusterProperties.getProperty("mule.cluster.multicastgroup", SystemPropertiesConfigLoader.HAZELCAST_DEFAULT_MULTICAST_GROUP);
        Integer multicastPort = Integer.valueOf(clusterProperties.getProperty("mule.cluster.multicastport", SystemPropertiesConfigLoader.HAZELCAST_DEFAULT_MULTICAST_PORT));
        String clusterNodes = clusterProperties.getProperty("mule.cluster.nodes");
        Integer tcpIpConnectionTimeoutSecs = Integer.valueOf(clusterProperties.getProperty("mule.cluster.tcpiptimeout", "20"));
        if (clusterNodes != null)
        {
            configDirectNodeDiscoveryMode(clusterConfig, clusterNodes, tcpIpConnectionTimeoutSecs);
        }
        else
        {
            configMulticast(clusterConfig, multicastGroup, multicastPort);
        }
    }

    /**
     * Explicitly disables TCP/IP so that only one join mechanism is active.
     */
    private void configMulticast(Config clusterConfig, String multicastGroup, Integer multicastPort)
    {
        clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
        clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
        clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(multicastGroup);
        clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(multicastPort);
    }

    /**
     * Explicitly disables multicast, the mirror of configMulticast.
     */
    private void configDirectNodeDiscoveryMode(Config clusterConfig, String clusterNodes, Integer tcpIpConnectionTimeoutSecs)
    {
        String[] clusterNodesList = clusterNodes.split(",");
        clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
        clusterConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig().setConnectionTimeoutSeconds(tcpIpConnectionTimeoutSecs);


        // Members are trimmed, so "nodeA, nodeB" adds "nodeA" and "nodeB". String.split drops
        // trailing empty pieces, but an inner empty piece, as in "nodeA,,nodeB", is added as an
        // empty member.
        for (String clusterNode : clusterNodesList)
        {
            clusterConfig.getNetworkConfig().getJoin().getTcpIpConfig().addMember(clusterNode.trim());
        }
    }

    /**
     * Interfaces are added to any already in the config, and the restriction is enabled only when
     * the property is set; with it absent, the existing interface settings are left as they are.
     */
    private void configNetworkInterfacesRestriction(Config clusterConfig)
    {
        String interfacesProp = clusterProperties.getProperty("mule.cluster.networkinterfaces", null);

        if (interfacesProp != null)
        {
            String[] interfaces = interfacesProp.split(",");
            InterfacesConfig hazelcastInterfacesConfig = clusterConfig.getNetworkConfig().getInterfaces();


            for (String anInterface : interfaces)
            {
                hazelcastInterfacesConfig.addInterface(anInterface.trim());
            }
            hazelcastInterfacesConfig.setEnabled(true);
        }
    }
}
