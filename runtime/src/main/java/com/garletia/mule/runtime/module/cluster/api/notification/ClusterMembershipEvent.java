package com.garletia.mule.runtime.module.cluster.api.notification;

import com.garletia.mule.runtime.module.cluster.api.ClusterMemberInfo;

/**
 * A member that joined or left the cluster.
 */
public final class ClusterMembershipEvent {

  public enum MembershipEventType {
    MEMBER_ADDED, MEMBER_REMOVED
  }

  private final MembershipEventType type;
  private final ClusterMemberInfo member;

  /**
   * Type and member are fixed at construction and never change.
   */
  public ClusterMembershipEvent(MembershipEventType type, ClusterMemberInfo member) {
    this.type = type;
    this.member = member;
  }

  public MembershipEventType getType() {
    return type;
  }

  public ClusterMemberInfo getMember() {
    return member;
  }
}
