package com.garletia.mule.runtime.gw.deployment.runnable;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;

import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * A poll of the API platform over the tracked APIs, run by a gateway poller under backoff: the session
 * metadata each run returns moves the backoff state.
 */
public abstract class GatewayPollerRunnable extends BackoffRunnable {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(GatewayPollerRunnable.class);

  /**
   * Shared with subclasses, which read the tracked APIs and open their own sessions.
   */
  protected final ApiTrackingService apiTrackingService;
  protected final ApiPlatformSessionFactory platformSessionFactory;

  public GatewayPollerRunnable(ApiTrackingService apiTrackingService, ApiPlatformSessionFactory platformSessionFactory,
                               BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
    // The parent takes the backoff configuration first and the barrier second, the reverse of this
    // constructor's order.
    super(backoffConfiguration, backoffBarrier);
    this.apiTrackingService = apiTrackingService;
    this.platformSessionFactory = platformSessionFactory;
  }

  /**
   * Runs the poll and logs how long it took.
   */
  protected SessionMetadata profiledExecution(Supplier<SessionMetadata> execution) {
    long start = System.currentTimeMillis();
    try {
      return execution.get();
    } finally {
      // Logged in finally, so a run that throws still reports its time. The subclass name tells
      // the pollers apart in the log.
      LOGGER.debug("{} finished in {} ms", getClass().getSimpleName(), System.currentTimeMillis() - start);
    }
  }
}
