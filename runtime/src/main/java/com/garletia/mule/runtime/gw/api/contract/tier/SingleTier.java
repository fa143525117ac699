package com.garletia.mule.runtime.gw.api.contract.tier;

import java.util.Objects;

/**
 * One rate limit; new SingleTier(100, 60000) allows 100 requests per minute.
 */
public class SingleTier implements Tier {

  private static final long serialVersionUID = 1L;

  private final int maximumRequests;
  private final long periodInMilliseconds;

  public SingleTier(int maximumRequests, long periodInMilliseconds) {
    this.maximumRequests = maximumRequests;
    this.periodInMilliseconds = periodInMilliseconds;
  }

  @Override
  public int maximumRequests() {
    return maximumRequests;
  }

  @Override
  public long periodInMilliseconds() {
    return periodInMilliseconds;
  }

  @Override
  public boolean equals(Object o) {
    // Uses instanceof, so a subclass with the same values is equal.
    return o instanceof SingleTier && maximumRequests == ((SingleTier) o).maximumRequests
        && periodInMilliseconds == ((SingleTier) o).periodInMilliseconds;
  }

  @Override
  public int hashCode() {
    return Objects.hash(maximumRequests, periodInMilliseconds);
  }
}
