/*
 * Builds a split-brain protection rule named "default-quorum" that needs at least quorumSize
 * members, attaches HazelcastDefaultQuorumListener to it, and binds it to the wildcard map config
 * so maps matched by "*" are protected. When quorumSize is three or more, the CP subsystem member
 * count is set to the same value.
 */
package com.garletia.mule.runtime.module.cluster.internal.config.quorum;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.SplitBrainProtectionConfig;
import com.hazelcast.config.SplitBrainProtectionListenerConfig;
import com.garletia.mule.runtime.module.cluster.internal.quorum.HazelcastDefaultQuorumListener;

/**
 * This utility class allows to configure the quorum on a given Hazelcast instance.
 * - This configures any IMap to use the quorum
 * - This configures CpSubsystem
 * - This configures Quorum Listener
 */
public final class HazelcastQuorumConfigurator {

  private static final String DEFAULT_MAP_CONFIG_NAME = "*";
  private static final String QUORUM_POSTFIX = "-quorum";
  private static final String DEFAULT_QUORUM_CONFIG = "default";

  private HazelcastQuorumConfigurator() {
    // Nothing to do
  }

  public static void configureClusterQuorum(Config config, int quorumSize) {
    String clusterQuorumName = DEFAULT_QUORUM_CONFIG.concat(QUORUM_POSTFIX);
    SplitBrainProtectionListenerConfig quorumListenerConfig = new SplitBrainProtectionListenerConfig();
    quorumListenerConfig.setClassName(HazelcastDefaultQuorumListener.class.getName());
    SplitBrainProtectionConfig quorumConfig = new SplitBrainProtectionConfig();
    quorumConfig.setName(clusterQuorumName);
    quorumConfig.setEnabled(true);
    quorumConfig.setMinimumClusterSize(quorumSize);
    quorumConfig.addListenerConfig(quorumListenerConfig);
    // The wildcard map config is changed and then added back to the config, so the quorum name is
    // stored under "*".
    MapConfig mapConfig = config.getMapConfig(DEFAULT_MAP_CONFIG_NAME);
    mapConfig.setSplitBrainProtectionName(clusterQuorumName);
    config.addSplitBrainProtectionConfig(quorumConfig);
    config.addMapConfig(mapConfig);
    // Hazelcast accepts a CP member count of zero or at least three, so a smaller quorum leaves
    // the CP setting as it was.
    if (quorumSize >= 3) {
      config.getCPSubsystemConfig().setCPMemberCount(quorumSize);
    }
  }
}
