/*
 * Polls the platform for API clients on a backoff-aware schedule driven by the GatewayPoller base
 * class. The base class asks this class for the runnable to execute and for its scheduling
 * configuration. Each runnable is a ClientsRunnable built from the tracking service, session
 * factory and PlatformClientsRetriever passed in. The same retriever instance is handed to every
 * runnable.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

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
import com.garletia.mule.runtime.gw.deployment.runnable.ClientsRunnable;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;

public class GatewayClientsPoller extends GatewayPoller {

  private final ApiTrackingService apiTrackingService;
  private final ApiPlatformSessionFactory platformSessionFactory;
  /**
   * Shared by every ClientsRunnable this poller creates, so any state the retriever keeps in its
   * fields persists between polls.
   */
  private final PlatformClientsRetriever retriever;

  public GatewayClientsPoller(GatewayConfiguration configuration,
                              ApiTrackingService apiTrackingService,
                              ApiPlatformSessionFactory platformSessionFactory,
                              BackoffSchedulerFactory schedulerFactory,
                              BackoffConfigurationSupplier backoffConfigurationSupplier,
                              PlatformClientsRetriever retriever) {
    super("agw-contract-polling", configuration, schedulerFactory, backoffConfigurationSupplier);
    this.apiTrackingService = apiTrackingService;
    this.platformSessionFactory = platformSessionFactory;
    this.retriever = retriever;
  }

    @Override
    protected BackoffRunnable runnable(BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration) {
        // Built fresh on each call with the barrier and backoff configuration the base poller
        // supplies.
        return new ClientsRunnable(apiTrackingService, platformSessionFactory, backoffBarrier, backoffConfiguration, retriever);
    }

  @Override
  public SchedulingConfiguration configuration() {
    // Pairs a fixed four-second period with the clients poll frequency from the platform client
    // configuration, twice the period the apis poller uses in that position.
    return SchedulingConfiguration.configuration(Period.seconds(4), configuration.platformClient().getClientsPollFrequency());
  }

}
