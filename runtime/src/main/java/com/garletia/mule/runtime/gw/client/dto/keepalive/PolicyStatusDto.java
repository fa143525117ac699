package com.garletia.mule.runtime.gw.client.dto.keepalive;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The deployment state of one policy of an API as the keep-alive reports it; the current version is left out
 * while no version of the policy is applied.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"policyId", "online", "targetVersion", "currentVersion", "status"})
public class PolicyStatusDto {

  // Written in the annotated order with nulls left out. Both shape the keep-alive digest, so
  // changing either changes every tag.
  private final String policyId;
  // Primitive, so it is always written, even as false. Only the string fields can be left out.
  private final boolean online;
  private final String targetVersion;
  private final String currentVersion;
  private final String status;

  public PolicyStatusDto(String policyId, boolean online, String targetVersion, String currentVersion, String status) {
    this.policyId = policyId;
    this.online = online;
    this.targetVersion = targetVersion;
    this.currentVersion = currentVersion;
    this.status = status;
  }

  public String getPolicyId() {
    return policyId;
  }

  public boolean isOnline() {
    return online;
  }

  public String getTargetVersion() {
    return targetVersion;
  }

  public String getCurrentVersion() {
    return currentVersion;
  }

  public String getStatus() {
    return status;
  }
}
