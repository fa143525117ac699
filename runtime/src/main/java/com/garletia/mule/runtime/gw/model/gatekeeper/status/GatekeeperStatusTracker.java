package com.garletia.mule.runtime.gw.model.gatekeeper.status;

/**
 * Represents an entity that keeps track of whether a blocked service can be unblocked based on the pre-conditions being met.
 */
public interface GatekeeperStatusTracker {

  /**
   * @return true if the associated port, should remain blocked by the Gatekeeper
   */
  boolean isBlocked();

  /**
   * @return true if the associated port, should be unblocked by the Gatekeeper
   */
  boolean shouldUnblock();

  /**
   * Notifies the tracker that its associated service was successfully blocked.
   *
   * @param silent if the block is silent or not.
   */
  void blocked(boolean silent);

  /**
   * Notifies the tracker that its associated service was successfully unblocked.
   */
  void unblocked();

  /**
   * Notifies the tracker that all policies for this tracker were successfully applied.
   */
  void policiesApplied();

  /**
   * Notifies the tracker of an error when applying its associated policies. This implies that shouldUnblock() returns false.
   */
  void policyFailure();

  /**
   * Notifies the tracker that the contracts of all the associated APIs have been loaded.
   */
  void contractsAvailable();

  /**
   * Notifies the tracker that contracts are required before it can unblock.
   */
  void contractsRequired();

  /**
   * Notifies the tracker that contracts are NOT required before it can unblock.
   */
  void noContractsRequired();

  /**
   * Notifies the tracker that its associated service is being tracked and therefore the status of the pre-conditions is being
   * monitored.
   */
  void tracked();

  /**
   * Notifies the tracker that it is no longer being tracked.
   */
  void untracked();

  /**
   * @return the current status of the tracker.
   */
  GatekeeperStatus status();

  /**
   * @return true if the block is silent, false otherwise.
   */
  boolean isSilent();

}
