/*
 * Immutable description of one cluster member: its uuid, whether it is the primary, and its host
 * and port. The fields are final and set only in the constructor, so a later change of primary is
 * not reflected in an existing instance.
 */
package com.garletia.mule.runtime.module.cluster.api;

import org.mule.api.annotation.NoInstantiate;

/**
 * General information about the current cluster member
 */
@NoInstantiate
public final class ClusterMemberInfo {

  private final String uuid;
  private final boolean primary;
  private final String hostAddress;
  private final int port;

  public ClusterMemberInfo(String uuid, boolean primary, String hostAddress, int port) {
    this.uuid = uuid;
    this.primary = primary;
    this.hostAddress = hostAddress;
    this.port = port;
  }

  public String getUuid() {
    return uuid;
  }

  public boolean isPrimary() {
    return primary;
  }

  public String getHostAddress() {
    return hostAddress;
  }

  public int getPort() {
    return port;
  }
}
