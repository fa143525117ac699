/*
 * Polls the platform for APIs on a backoff-aware schedule. The GatewayPoller base class drives the
 * scheduling and asks this class for the BackoffRunnable to execute and for its scheduling
 * configuration. That configuration reads the apis poll frequency from the gateway configuration.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.apis;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.GatewayPoller;
import com.garletia.mule.runtime.gw.deployment.runnable.ApisRunnable;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;

public class GatewayApisPoller extends GatewayPoller {

  private final ApiTrackingService apiTrackingService;
  private final ApiPlatformSessionFactory platformSessionFactory;

  public GatewayApisPoller(GatewayConfiguration configuration,
                           ApiTrackingService apiTrackingService,
                           ApiPlatformSessionFactory platformSessionFactory,
                           BackoffSchedulerFactory schedulerFactory,
                           BackoffConfigurationSupplier backoffConfigurationSupplier) {
    super("agw-policy-polling", configuration, schedulerFactory, backoffConfigurationSupplier);
    this.apiTrackingService = apiTrackingService;
    this.platformSessionFactory = platformSessionFactory;
  }

  @Override
  protected BackoffRunnable runnable(BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
    // A new ApisRunnable is built on every call. It receives the barrier and backoff configuration
    // supplied by the base poller, together with the tracking service and session factory this
    // poller holds.
    return new ApisRunnable(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration);
  }

  @Override
  public SchedulingConfiguration configuration() {
    // Combines a fixed two-second period with the apis poll frequency from the platform client
    // configuration; the clients poller uses four seconds in the same position.
    return SchedulingConfiguration.configuration(Period.seconds(2), configuration.platformClient().getApisPollFrequency());
  }
}
