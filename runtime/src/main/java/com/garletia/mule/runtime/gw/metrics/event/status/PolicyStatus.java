package com.garletia.mule.runtime.gw.metrics.event.status;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A policy applied to an API, in a status event; ordered by its order, then id.
 */
public class PolicyStatus implements Serializable, Comparable<PolicyStatus> {

  private static final long serialVersionUID = 1L;
  /**
   * Sorts by order ascending, then by id with nulls first. (1,"b"), (1,null), (0,"z") sorts as
   * (0,"z"), (1,null), (1,"b").
   */
  private static final Comparator<PolicyStatus> ORDER =
      Comparator.comparingInt(PolicyStatus::getOrder).thenComparing(PolicyStatus::getPolicyId, Comparator.nullsFirst(Comparator.naturalOrder()));

  private final int order;
  private final String policyId;
  /**
   * The template and online flag play no part in ordering.
   */
  private final String policyGav;
  private final boolean online;

  public PolicyStatus(int order, String policyId, String policyGav, boolean online) {
    this.order = order;
    this.policyId = policyId;
    this.policyGav = policyGav;
    this.online = online;
  }

  public int getOrder() {
    return order;
  }

  public String getPolicyId() {
    return policyId;
  }

  public String getPolicyGav() {
    return policyGav;
  }

  public boolean isOnline() {
    return online;
  }

  @Override
  public int compareTo(PolicyStatus other) {
    return ORDER.compare(this, other);
  }
}
