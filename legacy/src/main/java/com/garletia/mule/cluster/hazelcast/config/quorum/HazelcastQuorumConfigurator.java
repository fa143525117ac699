package com.garletia.mule.cluster.hazelcast.config.quorum;

import com.garletia.mule.cluster.hazelcast.quorum.HazelcastDefaultQuorumListener;
import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.QuorumConfig;
import com.hazelcast.config.QuorumListenerConfig;

/**
 * Makes every map without a config of its own refuse operations while fewer than the quorum size
 * of members are visible, and logs quorum changes.
 */
public final class HazelcastQuorumConfigurator
{
    private static final String CLUSTER_QUORUM_NAME = "default-quorum";

    private HazelcastQuorumConfigurator()
    {
    }

    public static void configureClusterQuorum(Config config, int quorumSize)
    {
        QuorumConfig quorumConfig = new QuorumConfig();
        // The map below refers to the quorum by this name, so both must use the same constant.
        quorumConfig.setName(CLUSTER_QUORUM_NAME);
        quorumConfig.setEnabled(true);
        quorumConfig.setSize(quorumSize);
        quorumConfig.addListenerConfig(new QuorumListenerConfig(HazelcastDefaultQuorumListener.class.getName()));
        // Finds or creates the "*" config; adding it back replaces the config registered under
        // that name.
        MapConfig mapConfig = config.getMapConfig("*");
        mapConfig.setQuorumName(CLUSTER_QUORUM_NAME);
        config.addQuorumConfig(quorumConfig);
        config.addMapConfig(mapConfig);
    }
}
