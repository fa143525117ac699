/*
 * Fluent builder for a Hazelcast client that connects to a comma-separated list of member
 * addresses using a group name and password. The setters only record values; build checks that
 * nodes were given, adds each address, allows unlimited connection attempts, registers the cluster
 * serializers and then starts the client.
 */
package com.garletia.mule.cluster.hazelcast;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.cluster.hazelcast.serialization.ClusterDistributedObjectSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastClientInstanceBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastClientInstanceBuilder.class);
    private ClientConfig clientConfig;
    /**
     * Kept as the raw string until build splits it; if it is still null, build fails.
     */
    private String clusterNodes;

    private HazelcastClientInstanceBuilder() {
        this.clientConfig = new ClientConfig();
    }

    public static HazelcastClientInstanceBuilder hazelcastClientInstanceBuilder() {
        return new HazelcastClientInstanceBuilder();
    }

    public HazelcastClientInstanceBuilder clusterNodes(String nodes) {
        this.clusterNodes = nodes;
        return this;
    }

    public HazelcastClientInstanceBuilder clusterId(String clusterId) {
        clientConfig.getGroupConfig().setName(clusterId);
        return this;
    }

    public HazelcastClientInstanceBuilder clusterPassword(String clusterPassword) {
        clientConfig.getGroupConfig().setPassword(clusterPassword);
        return this;
    }

    public HazelcastClientInstanceBuilder setClientName(String clientName) {
        clientConfig.setInstanceName(clientName);
        return this;
    }

    public HazelcastInstance build() {
        // Fails before the config is touched, so no client is started without a node list.
        if (clusterNodes == null) {
            logger.warn("Cluster nodes or cluster host system property not provided");
            throw new IllegalArgumentException("Cluster nodes or cluster host system property not provided");
        }
        if (clusterNodes != null) {
            logger.info("Configuring cluster nodes " + clusterNodes);
            // Splits on commas only, with no trimming: two comma-separated entries give two
            // addresses, and any spaces next to a comma stay part of the address.
            String[] clusterNodesList = clusterNodes.split(",");
            ClientNetworkConfig hzNetworkConfig = clientConfig.getNetworkConfig();
            for (String clusterNode : clusterNodesList) {
                hzNetworkConfig.addAddress(clusterNode).setSmartRouting(true);
            }
            clientConfig.setNetworkConfig(hzNetworkConfig);
        }

        clientConfig.getNetworkConfig().setConnectionAttemptLimit(0); // Keep on trying to connect forever

        // Serializers must be registered before the client is created from this config.
        ClusterDistributedObjectSerializer.configureInto(clientConfig);
        return HazelcastClient.newHazelcastClient(clientConfig);
    }
}
