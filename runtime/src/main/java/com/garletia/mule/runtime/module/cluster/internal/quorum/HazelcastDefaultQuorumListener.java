/*
 * Logs each split-brain protection change that Hazelcast reports: an info line when the quorum is
 * present and a warning when it is absent.
 */
package com.garletia.mule.runtime.module.cluster.internal.quorum;

import com.hazelcast.splitbrainprotection.SplitBrainProtectionEvent;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This listener logs and provides visibility on the quorum status.
 */
public class HazelcastDefaultQuorumListener implements SplitBrainProtectionListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(HazelcastDefaultQuorumListener.class);

  @Override
  public void onChange(SplitBrainProtectionEvent quorumEvent) {
    // The event is reduced to its present/absent flag, so each change produces exactly one log
    // line.
    if (quorumEvent.isPresent()) {
      LOGGER.info("Quorum present!");
    } else {
      LOGGER.warn("Quorum absent!");
    }
  }
}
