package com.garletia.mule.runtime.gw.api.contract;

import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

/**
 * The SLA of a contract that has none: no id and no tiers.
 */
public class NoSla extends Sla {

  private static final long serialVersionUID = 1L;

  /**
   * Two NoSla instances are equal; a plain Sla with the same values is not.
   */
  public NoSla() {
    super(null, new Tier[0]);
  }
}
