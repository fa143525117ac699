package com.garletia.mule.runtime.gw.analytics.cache;

/**
 * The pair of caches one consumer (the cloud pollers or the agent) reads: regular events and
 * policy violation events.
 */
public class AnalyticsEventCaches {

  private final AnalyticsEventCache regularEventsCache;
  private final AnalyticsEventCache violationsEventsCache;

  /**
   * The two caches come from one queue name, one in each MapDB store. Both are kept as given.
   */
  public AnalyticsEventCaches(AnalyticsEventCache regularEventsCache, AnalyticsEventCache violationsEventsCache) {
    this.regularEventsCache = regularEventsCache;
    this.violationsEventsCache = violationsEventsCache;
  }

  public AnalyticsEventCache getRegularEventsCache() {
    return regularEventsCache;
  }

  public AnalyticsEventCache getViolationsEventsCache() {
    return violationsEventsCache;
  }
}
