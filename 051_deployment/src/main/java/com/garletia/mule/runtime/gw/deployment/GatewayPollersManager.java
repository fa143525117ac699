/*
 * Starts and stops three background pollers that talk to the platform: an API keep-alive, an
 * API/policy poller and a contracts poller. Each schedule method creates a single-thread scheduler
 * through the backoff scheduler factory on its first call. It builds its runnable with a new
 * backoff barrier and the scheduling backoff configuration, then schedules it at a fixed delay
 * taken from the platform client settings. The scheduler fields act as started flags, so repeated
 * calls return the runnable already running. shutdown disposes whichever schedulers were created.
 */
package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.runnable.ApiKeepAliveRunnable;
import com.garletia.mule.runtime.gw.deployment.runnable.ApisRunnable;
import com.garletia.mule.runtime.gw.deployment.runnable.ClientsRunnable;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;

import java.util.concurrent.Executors;

import org.mule.runtime.core.api.util.concurrent.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayPollersManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(GatewayPollersManager.class);

  private final GatewayConfiguration configuration;
  private final ApiService apiService;
  private final ApiTrackingService apiTrackingService;
  private final ApiPlatformSessionFactory platformSessionFactory;
  private final BackoffSchedulerFactory schedulerFactory;
  private final BackoffConfigurationSupplier backoffConfigurationSupplier;
  /**
   * Each scheduler is null until its schedule method runs; non-null means that poller has been
   * started.
   */
  private BackoffScheduler schedulerKeepAlive;
  private BackoffScheduler schedulerApis;
  private BackoffScheduler schedulerClients;

  /**
   * Kept so that later calls to a schedule method return the same instance that was scheduled.
   */
  private ApiKeepAliveRunnable keepAliveRunnable;
  private ApisRunnable apisRunnable;
  private ClientsRunnable clientsRunnable;

  public GatewayPollersManager(GatewayConfiguration configuration,
                               ApiService apiService,
                               ApiTrackingService apiTrackingService,
                               ApiPlatformSessionFactory platformSessionFactory,
                               BackoffSchedulerFactory schedulerFactory,
                               BackoffConfigurationSupplier backoffConfigurationSupplier) {

    this.configuration = configuration;
    this.apiService = apiService;
    this.apiTrackingService = apiTrackingService;
    this.platformSessionFactory = platformSessionFactory;
    this.schedulerFactory = schedulerFactory;
    this.backoffConfigurationSupplier = backoffConfigurationSupplier;
  }

  public BackoffRunnable scheduleKeepAliveRunnable() {

    // If the scheduler already exists, creation is skipped and the runnable from the first call is
    // returned.
    if (schedulerKeepAlive == null) {
      // A pool of one thread per poller, with a fixed name so its thread can be told apart from
      // the other pollers.
      schedulerKeepAlive = schedulerFactory.create(Executors.newScheduledThreadPool(1,
        new NamedThreadFactory("agw-api-keep-alive")));

      // backoffBarrier() returns a new instance per call, so each poller gets its own barrier
      // rather than sharing one.
      keepAliveRunnable = new ApiKeepAliveRunnable(apiTrackingService, platformSessionFactory, backoffBarrier(),
        backoffConfiguration());
      schedulerKeepAlive.scheduleWithFixedDelay(keepAliveRunnable, keepAliveConfiguration());
      LOGGER.debug("Keep Alive Runnable started successfully");
    }

    return keepAliveRunnable;
  }

  public BackoffRunnable scheduleApisPollerRunnable() {

    if (schedulerApis == null) {
      schedulerApis = schedulerFactory.create(Executors.newScheduledThreadPool(1,
        new NamedThreadFactory("agw-policy-polling")));

      apisRunnable = new ApisRunnable(apiTrackingService, platformSessionFactory, backoffBarrier(),
        backoffConfiguration());
      schedulerApis.scheduleWithFixedDelay(apisRunnable, apisConfiguration());
      LOGGER.debug("Policies Runnable started successfully");
    }

    return apisRunnable;
  }

  public BackoffRunnable scheduleClientsPollerRunnable() {

    if (schedulerClients == null) {
      schedulerClients = schedulerFactory.create(Executors.newScheduledThreadPool(1,
        new NamedThreadFactory("agw-contract-polling")));

      // The same retriever instance is registered as a contracts listener on apiService and also
      // handed to the runnable.
      final PlatformClientsRetriever retriever = new PlatformClientsRetriever(platformSessionFactory, apiTrackingService);
      // Registration happens before the runnable is scheduled, so the listener is in place by the
      // first run.
      apiService.addApiContractsListener(retriever);

      clientsRunnable = new ClientsRunnable(apiTrackingService, platformSessionFactory, backoffBarrier(),
        backoffConfiguration(), retriever);
      schedulerClients.scheduleWithFixedDelay(clientsRunnable, clientsConfiguration());
      LOGGER.debug("Contracts Runnable started successfully");
    }

    return clientsRunnable;
  }

  /**
   * Unstarted schedulers are null and skipped. The fields are not reset afterwards, so a schedule
   * method called after shutdown returns the old runnable without scheduling again.
   */
  public void shutdown() {
    disposeScheduler(schedulerKeepAlive);
    disposeScheduler(schedulerApis);
    disposeScheduler(schedulerClients);
  }

  /**
   * Each call reads the frequency from the configuration. The first period differs per poller: 0
   * seconds here, 2 for apis and 4 for clients.
   */
  public SchedulingConfiguration keepAliveConfiguration() {
    return SchedulingConfiguration.configuration(Period.seconds(0), configuration.platformClient().getApiKeepAliveFrequency());
  }

  public SchedulingConfiguration apisConfiguration() {
    return SchedulingConfiguration.configuration(Period.seconds(2), configuration.platformClient().getApisPollFrequency());
  }

  public SchedulingConfiguration clientsConfiguration() {
    return SchedulingConfiguration.configuration(Period.seconds(4), configuration.platformClient().getClientsPollFrequency());
  }


  /**
   * Returns a new barrier on every call; callers rely on this to keep the pollers' barriers
   * separate.
   */
  private BackoffBarrier backoffBarrier() {
    return new PlatformBackoffBarrier();
  }

  /**
   * Asks the supplier again on each call, deriving the backoff settings from the whole gateway
   * configuration.
   */
  private BackoffConfiguration backoffConfiguration() {
    return backoffConfigurationSupplier.forScheduling(configuration);
  }

  /**
   * The null check lets shutdown run safely whether or not each poller was ever started.
   */
  private void disposeScheduler(BackoffScheduler scheduler) {
    if (scheduler != null) {
      scheduler.dispose();
    }
  }
}
