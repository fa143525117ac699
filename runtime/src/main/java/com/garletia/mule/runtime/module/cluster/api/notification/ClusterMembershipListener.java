package com.garletia.mule.runtime.module.cluster.api.notification;

import com.garletia.mule.runtime.module.cluster.api.ClusterMemberInfo;

import java.util.Set;

/**
 * Told of the members of the cluster when registered, then of each member that joins or leaves.
 */
public interface ClusterMembershipListener {

  void init(Set<ClusterMemberInfo> members);

  void memberAdded(ClusterMembershipEvent event);

  void memberRemoved(ClusterMembershipEvent event);
}
