/*
 * Logs each cluster membership change at info level as Hazelcast delivers it; the listener keeps
 * no state and writes the whole event object into the message.
 */
package com.garletia.mule.runtime.module.cluster.internal.listener;

import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingClusterMembershipListener implements MembershipListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoggingClusterMembershipListener.class);

  @Override
  public void memberAdded(MembershipEvent membershipEvent) {
    LOGGER.info("Cluster Member added: {}", membershipEvent);
  }

  @Override
  public void memberRemoved(MembershipEvent membershipEvent) {
    LOGGER.info("Cluster Member removed: {}", membershipEvent);
  }
}
