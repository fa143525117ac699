package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.GatewayPoller;
import com.garletia.mule.runtime.gw.deployment.runnable.ApiKeepAliveRunnable;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;

/**
 * Sends the tracked APIs' keep-alive to the platform under the scheduler name "agw-api-keep-alive", at once and
 * then at the configured keep-alive frequency, with retries governed by the supplied backoff configuration.
 */
public class GatewayKeepAlivePoller extends GatewayPoller {

  private final ApiTrackingService apiTrackingService;
  private final PolicyDeploymentTracker policyDeploymentTracker;
  private final ApiPlatformSessionFactory platformSessionFactory;

  public GatewayKeepAlivePoller(GatewayConfiguration configuration,
                                ApiTrackingService apiTrackingService,
                                PolicyDeploymentTracker policyDeploymentTracker,
                                ApiPlatformSessionFactory platformSessionFactory,
                                BackoffSchedulerFactory schedulerFactory,
                                BackoffConfigurationSupplier backoffConfigurationSupplier) {
    // GatewayPoller receives the scheduler name and the backoff supplier, and it hands each
    // runnable its barrier and backoff configuration.
    super("agw-api-keep-alive", configuration, schedulerFactory, backoffConfigurationSupplier);
    this.apiTrackingService = apiTrackingService;
    this.policyDeploymentTracker = policyDeploymentTracker;
    this.platformSessionFactory = platformSessionFactory;
  }

  @Override
  protected BackoffRunnable runnable(BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
    // A fresh payload factory is built for each runnable, reading the gatekeeper setting from the
    // configuration at that moment.
    KeepAlivePayloadFactory payloadFactory =
        new KeepAlivePayloadFactory(apiTrackingService, policyDeploymentTracker, configuration.gateKeeper());
    return new ApiKeepAliveRunnable(apiTrackingService, platformSessionFactory, payloadFactory, backoffBarrier,
                                    backoffConfiguration);
  }

  @Override
  public SchedulingConfiguration configuration() {
    // An initial delay of zero seconds sends the first keep-alive at once. After that one goes out
    // every keep-alive frequency period, for example at 0 s, 30 s and 60 s with a 30-second
    // frequency.
    return SchedulingConfiguration.configuration(Period.seconds(0), configuration.platformClient().getApiKeepAliveFrequency());
  }
}
