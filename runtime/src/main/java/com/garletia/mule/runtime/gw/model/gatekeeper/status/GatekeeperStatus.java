/*
 * Lists the gatekeeper states during deployment; each constant carries a flag saying whether the
 * service is still blocked, true for every state except READY.
 */
package com.garletia.mule.runtime.gw.model.gatekeeper.status;

/**
 * Represents the Gatekeeper states during the deployment.
 */
public enum GatekeeperStatus {
  AWAITING_POLICIES(true),
  POLICIES_FAILED(true),
  AWAITING_CONTRACTS(true),
  AWAITING_UNBLOCK(true),
  AWAITING_TRACKING(true),
  UNTRACKED(true),
  READY(false);

  private final boolean blocked;

  public boolean isBlocked() {
    return blocked;
  }

  GatekeeperStatus(final boolean blocked) {
    this.blocked = blocked;
  }

}
