package com.garletia.mule.runtime.gw.client.dto.keepalive;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The gatekeeper state of an API as the keep-alive reports it: whether the API is blocked, and the status name.
 */
@JsonPropertyOrder({"blocked", "status"})
public class GateKeeperStatusDto {

  // Written in the order blocked, status, and that JSON feeds the keep-alive digest. Reordering
  // the fields changes every tag.
  private final boolean blocked;
  private final String status;

  public GateKeeperStatusDto(boolean blocked, String status) {
    this.blocked = blocked;
    this.status = status;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public String getStatus() {
    return status;
  }
}
