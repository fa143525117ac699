package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import org.mapdb.DB;

/**
 * Builds caches on named MapDB queues: regular events in one store, policy violations in the
 * other.
 */
public class AnalyticsEventCacheFactory {

  private final DB regularEventsDb;
  private final DB violationsEventsDb;

  public AnalyticsEventCacheFactory(DB regularEventsDb, DB violationsEventsDb) {
    this.regularEventsDb = regularEventsDb;
    this.violationsEventsDb = violationsEventsDb;
  }

  public AnalyticsEventCache createRegularEventCache(String queueName, int capacity) {
    // Integer.MAX_VALUE as threshold means a regular cache is limited by capacity alone.
    return new AnalyticsEventCache(regularEventsDb.<AnalyticsHttpEvent>getQueue(queueName), capacity, Integer.MAX_VALUE);
  }

  public AnalyticsEventCache createPolicyViolationsCache(String queueName, int capacity, int threshold) {
    // Same-named queues in the two stores are separate, so one name serves both caches of a pair.
    return new AnalyticsEventCache(violationsEventsDb.<AnalyticsHttpEvent>getQueue(queueName), capacity, threshold);
  }
}
