package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCache;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCaches;
import com.garletia.mule.runtime.gw.analytics.poller.AnalyticsEventsPoller;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientProvider;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.util.NamedThreadFactory;

import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains the cloud caches to the platform: one poller for the regular events and one for the
 * policy violations, each on its own single-thread backoff scheduler, at the configured push
 * frequencies (seconds) and batch size. The analytics outage status codes make a poller back off.
 */
public class AnalyticsPollersManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsPollersManager.class);

  public static final String EVENTS_PATH = "/apigateway/ccs/v1/analytics/events";
  public static final String VIOLATIONS_PATH = "/apigateway/ccs/v1/analytics/violations";

  private final AnalyticsConfiguration configuration;
  private final AnalyticsEventCaches caches;
  private final ApiPlatformClientProvider clientProvider;
  private final BackoffSchedulerFactory schedulerFactory;
  private BackoffScheduler analyticsScheduler;
  private BackoffScheduler policyViolationsScheduler;

  public AnalyticsPollersManager(AnalyticsConfiguration configuration, AnalyticsEventCaches caches,
                                 ApiPlatformClientProvider clientProvider, BackoffSchedulerFactory schedulerFactory) {
    this.configuration = configuration;
    this.caches = caches;
    this.clientProvider = clientProvider;
    this.schedulerFactory = schedulerFactory;
  }

  public synchronized void scheduleAnalyticsRunnable() {
    // The check runs under the lock, so repeated calls start at most one events scheduler.
    if (analyticsScheduler == null) {
      // Each scheduler has its own single thread, so the events and violations pollers never wait
      // on each other.
      analyticsScheduler = schedulerFactory.create(Executors.newScheduledThreadPool(1,
                                                                                   new NamedThreadFactory("agw-analytics-events")));
      analyticsScheduler.scheduleWithFixedDelay(poller(caches.getRegularEventsCache(), EVENTS_PATH),
                                                scheduling(configuration.getPushFrequency()));
      LOGGER.debug("Analytics events poller started");
    }
  }

  public synchronized void schedulePolicyViolationsRunnable() {
    // The same guard as the events poller: at most one violations scheduler.
    if (policyViolationsScheduler == null) {
      policyViolationsScheduler = schedulerFactory.create(Executors.newScheduledThreadPool(1,
                                                                                          new NamedThreadFactory("agw-analytics-violations")));
      policyViolationsScheduler.scheduleWithFixedDelay(poller(caches.getViolationsEventsCache(), VIOLATIONS_PATH),
                                                       scheduling(configuration.getPolicyViolationsPushFrequency()));
      LOGGER.debug("Analytics policy violations poller started");
    }
  }

  public synchronized void shutdown() {
    // Schedulers are disposed but not cleared. A schedule call after shutdown therefore finds them
    // set and starts nothing.
    if (analyticsScheduler != null) {
      analyticsScheduler.dispose();
    }
    if (policyViolationsScheduler != null) {
      policyViolationsScheduler.dispose();
    }
  }

  private AnalyticsEventsPoller poller(AnalyticsEventCache cache, String path) {
    // Every poller gets its own backoff configuration and barrier. A backoff in one does not hold
    // back the other.
    BackoffConfiguration backoffConfiguration = new BackoffConfiguration.Builder(new GatewayConfiguration())
        .statusCodes(configuration.getOutagesStatusCodes()).build();
    // The method reference asks the provider for its client on each use, not once here.
    return new AnalyticsEventsPoller(cache, clientProvider::getClient, path, configuration.getAnalyticsEventsBatchSize(),
                                     backoffConfiguration, new PlatformBackoffBarrier());
  }

  private static SchedulingConfiguration scheduling(int frequencyInSeconds) {
    // Both periods get the same value. A frequency of 60 gives 60 seconds for each.
    return SchedulingConfiguration.configuration(Period.seconds(frequencyInSeconds), Period.seconds(frequencyInSeconds));
  }
}
