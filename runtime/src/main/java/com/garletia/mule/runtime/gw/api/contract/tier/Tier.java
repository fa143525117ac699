package com.garletia.mule.runtime.gw.api.contract.tier;

import java.io.Serializable;

/**
 * A rate limit of an SLA: at most maximumRequests in each period.
 */
public interface Tier extends Serializable {

  /**
   * With a period of 1000, 10 allows ten requests per second.
   */
  int maximumRequests();

  long periodInMilliseconds();
}
