/*
 * Tracks the gatekeeper pre-conditions for one service as boolean flags that notification methods
 * set, and derives from them whether a blocked service may be unblocked and a single status value.
 * Callers mark the service blocked, feed policy, contract and tracking events, then read
 * shouldUnblock or status and finally call unblocked. Within this class only blocked, silent and
 * the two policy flags are ever set back to false.
 */
package com.garletia.mule.runtime.gw.model.gatekeeper.status;

import static com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus.*;

/*
 * This class isn't thread safe (and doesn't have to be) as long as the usage pattern is as follows:
 *
 * 1. Sequential methods(blocked -> any event -> unblocked).
 * 2. Multiple readers (e.g. using the value returned from shouldUnblock).
 *
 * If the usage pattern changes, this needs to be fixed.
 *
 */
public class DefaultGatekeeperStatusTracker implements GatekeeperStatusTracker {

  private boolean blocked;
  private boolean tracked;
  private boolean untracked;
  private boolean policiesApplied;
  private boolean policiesFailed;
  private boolean contractsAvailable;
  private boolean requiresContracts;
  private boolean silent;

  @Override
  public boolean isBlocked() {
    return blocked;
  }

  @Override
  public boolean shouldUnblock() {
    // A block must be in place and policies applied; contracts count only when required, so with
    // requiresContracts false this is true even if no contracts were loaded.
    return blocked && policiesApplied && (!requiresContracts || contractsAvailable);
  }

  @Override
  public void blocked(boolean silent) {
    this.blocked = true;
    this.silent = silent;
  }

  @Override
  public void unblocked() {
    // Silent is cleared together with blocked, so a later non-silent block does not inherit it.
    this.blocked = false;
    this.silent = false;
  }

  @Override
  public void policiesApplied() {
    // The two policy flags are kept mutually exclusive, so the latest policy outcome decides
    // status().
    this.policiesApplied = true;
    this.policiesFailed = false;
  }

  @Override
  public void policyFailure() {
    this.policiesApplied = false;
    this.policiesFailed = true;
  }

  @Override
  public void contractsAvailable() {
    this.contractsAvailable = true;
  }

  @Override
  public void contractsRequired() {
    this.requiresContracts = true;
  }

  @Override
  public void noContractsRequired() {
    this.requiresContracts = false;
  }

  @Override
  public void tracked() {
    this.tracked = true;
  }

  @Override
  public void untracked() {
    this.untracked = true;
  }

  @Override
  public GatekeeperStatus status() {
    // Checks run in priority order: with blocked, untracked and policiesFailed all set, the result
    // is UNTRACKED, not POLICIES_FAILED.
    if (!blocked) {
      return READY;
    }
    if (untracked) {
      return UNTRACKED;
    }
    if (!tracked && !policiesFailed && !policiesApplied) {
      return AWAITING_TRACKING;
    }
    if (tracked && !policiesFailed && !policiesApplied) {
      return AWAITING_POLICIES;
    }
    if (policiesFailed) {
      return POLICIES_FAILED;
    }
    if (requiresContracts && !contractsAvailable) {
      return AWAITING_CONTRACTS;
    }
    // Reached only when policies are applied and any required contracts are loaded, the same case
    // in which shouldUnblock returns true.
    return AWAITING_UNBLOCK;
  }


  @Override
  public boolean isSilent() {
    return silent;
  }

}
