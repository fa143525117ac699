/*
 * Routes each finished analytics event to the cache manager's caches. Events carrying a policy
 * violation go only to the violation caches; all others go to the regular caches. Rejections by
 * the regular caches are ignored. A rejection by any violation cache is logged at trace level as a
 * dropped event.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsEventDispatcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventDispatcher.class);

  private final AnalyticsEventCacheManager cacheManager;

  public AnalyticsEventDispatcher(AnalyticsEventCacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  public void dispatch(AnalyticsHttpEvent event) {
    if(isPolicyViolation(event)) {
      processPolicyViolation(event);
    } else {
      LOGGER.trace("Adding event to the analytics queue. Event details: {}", event);

      // Every cache the manager reports as available receives the same event; the offer result is
      // not checked here.
      cacheManager.getAvailableRegularCaches().forEach(cache -> cache.offer(event));
    }
  }

  private void processPolicyViolation(AnalyticsHttpEvent event) {
    LOGGER.trace("Adding policy violation event to the policy violations queue. Event details: {}", event);

    // Offers to every violation cache and counts those that returned false; one refusal is enough
    // to log the drop.
    if (cacheManager.getAvailablePolicyViolationsCache().stream().filter(cache -> !cache.offer(event)).count() > 0) {
      // Building the message reads the policy id and client id, so it is skipped unless trace
      // logging is on.
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("A violation attempt event against policy ID {} {} " +
                " will be dropped. The policy violations threshold was exceeded.",
            event.getPolicyViolation().getPolicyId(),
            StringUtils.isNotBlank(event.getClientId()) ? " by client ID " + event.getClientId() : "");
      }
    }
  }

  /**
   * A non-null violation is the only criterion for routing to the violation caches.
   */
  private boolean isPolicyViolation(AnalyticsHttpEvent event) {
    return event.getPolicyViolation() != null;
  }
}
