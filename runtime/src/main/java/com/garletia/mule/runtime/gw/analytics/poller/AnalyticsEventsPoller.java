package com.garletia.mule.runtime.gw.analytics.poller;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCache;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.metadata.ApiPlatformSessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.ErrorSessionMetadata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains one cloud cache: takes a batch of events and posts it to the platform's analytics. A
 * batch the platform did not take (an outage status code, or no answer) goes back to the cache;
 * the backoff then spaces the next runs.
 */
public class AnalyticsEventsPoller extends BackoffRunnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventsPoller.class);

  private final AnalyticsEventCache cache;
  private final Supplier<ApiPlatformClient> client;
  private final String path;
  private final int batchSize;
  private final BackoffConfiguration backoffConfiguration;
  private final ObjectMapper objectMapper = new ObjectMapper();

  public AnalyticsEventsPoller(AnalyticsEventCache cache, Supplier<ApiPlatformClient> client, String path, int batchSize,
                               BackoffConfiguration backoffConfiguration, BackoffBarrier backoffBarrier) {
    super(backoffConfiguration, backoffBarrier);
    this.cache = cache;
    this.client = client;
    this.path = path;
    this.batchSize = batchSize;
    this.backoffConfiguration = backoffConfiguration;
  }

  @Override
  protected SessionMetadata execute() {
    // take resets the cache's threshold count, so re-offered events count toward the next period's
    // threshold.
    List<AnalyticsHttpEvent> events = cache.take(batchSize);
    if (events.isEmpty()) {
      // An empty cache makes no call and reports status 200.
      return new ApiPlatformSessionMetadata(200);
    }
    try {
      int statusCode = client.get().postAnalytics(path, objectMapper.writeValueAsString(events));
      // Only statuses in the backoff's list send the batch back. Any other status drops it.
      if (backoffConfiguration.statusCodes().contains(statusCode)) {
        // Re-offered events go to the tail, behind events offered meanwhile, and offer refuses any
        // that exceed capacity or threshold.
        events.forEach(cache::offer);
      }
      return new ApiPlatformSessionMetadata(statusCode);
    } catch (Exception e) {
      LOGGER.debug("Unable to post analytics events.", e);
      // Any exception, serialisation included, sends the batch back the same way.
      events.forEach(cache::offer);
      return new ErrorSessionMetadata();
    }
  }
}
