package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.model.PolicySet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An API's policy set and SLAs as the cluster's nodes share them.
 */
public class DistributedApiConfigurationEntry implements Serializable {

  private static final long serialVersionUID = 1L;

  private final PolicySet policySet;
  private final List<Sla> slas;

  public DistributedApiConfigurationEntry(PolicySet policySet, List<Sla> slas) {
    this.policySet = policySet;
    // A null SLA list becomes empty and any other list is copied, so later changes to the caller's
    // list do not reach this entry.
    this.slas = slas == null ? new ArrayList<>() : new ArrayList<>(slas);
  }

  public PolicySet getPolicySet() {
    return policySet;
  }

  public List<Sla> getSlas() {
    return slas;
  }
}
