package com.garletia.mule.runtime.gw.client.model;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.util.List;

/**
 * An API as the platform describes it: its tracking info, the policy set to apply and its SLA tiers. Without
 * updates (the platform answered "not modified" to the entity tag sent) only the tracking info is set.
 */
public class ApiResponse {

  private final TrackingInfo trackingInfo;
  private final PolicySet policySet;
  /**
   * Like policySet, null in a "not modified" answer. Check hasUpdates() before reading either.
   */
  private final List<Sla> slas;
  private final boolean hasUpdates;

  public ApiResponse(TrackingInfo trackingInfo, PolicySet policySet, List<Sla> slas, boolean hasUpdates) {
    this.trackingInfo = trackingInfo;
    this.policySet = policySet;
    this.slas = slas;
    this.hasUpdates = hasUpdates;
  }

  public TrackingInfo getTrackingInfo() {
    return trackingInfo;
  }

  public PolicySet getPolicySet() {
    return policySet;
  }

  public List<Sla> getSlas() {
    return slas;
  }

  public boolean hasUpdates() {
    return hasUpdates;
  }

  /**
   * Zero when no policy set came, as in a "not modified" answer. Otherwise it is the number of
   * policy definitions, e.g. 3 definitions give 3.
   */
  public int countPolicies() {
    return policySet == null ? 0 : policySet.getPolicyDefinitions().size();
  }
}
