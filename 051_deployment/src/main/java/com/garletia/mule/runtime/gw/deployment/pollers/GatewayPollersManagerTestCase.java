/*
 * Checks that the three poller runnables scheduled by GatewayPollersManager carry the expected
 * backoff configuration, and that shutdown disposes a scheduler when only one poller was started.
 * setUp builds the manager with a real scheduler factory and a real configuration supplier, so
 * each schedule call produces a real runnable. Its configuration is then read from private state
 * by reflection. The custom-codes test sets a system property before scheduling, since the codes
 * are expected to be picked up when the runnables are built.
 */
package com.garletia.mule.runtime.gw.deployment.pollers;

import static com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration.DEFAULT_OUTAGE_STATUS_CODES;
import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.deployment.GatewayPollersManager;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.List;

import org.junit.Test;

/**
 * defaultBackoffFunction and defaultBackonFunction, used in assertDefault, come from this
 * superclass.
 */
public class GatewayPollersManagerTestCase extends GatewayPollersTestCase {

  private GatewayPollersManager pollersManager;

  @Override
  public void setUp() {
    // Lets the superclass do its setup before the manager is built.
    super.setUp();
    pollersManager = new GatewayPollersManager(new GatewayConfiguration(),
                                               mock(ApiService.class),
                                               mock(ApiTrackingService.class),
                                               mock(ApiPlatformSessionFactory.class),
                                               new VariableExecutorBackoffSchedulerFactory(),
                                               new BackoffConfigurationSupplier());
  }

  @Test
  public void runnablesWithDefaultStatusCodes() {
    // Each schedule method returns the runnable it scheduled, which is what configuration
    // inspects.
    assertThat(configuration(pollersManager.scheduleApisPollerRunnable()).statusCodes(), is(DEFAULT_OUTAGE_STATUS_CODES));
    assertThat(configuration(pollersManager.scheduleClientsPollerRunnable()).statusCodes(), is(DEFAULT_OUTAGE_STATUS_CODES));
    assertThat(configuration(pollersManager.scheduleKeepAliveRunnable()).statusCodes(), is(DEFAULT_OUTAGE_STATUS_CODES));
  }

  @Test
  public void runnablesWithCustomStatusCodes() {
    List<Integer> configuredStatusCodes = asList(522, 429, 666);
    // The value has spaces after the commas, so the expected list 522, 429, 666 in that order
    // means the codes are expected to be trimmed and kept in order; the property is set before any
    // scheduling.
    System.setProperty("anypoint.platform.outage_status_codes", "522, 429, 666");
    assertThat(configuration(pollersManager.scheduleApisPollerRunnable()).statusCodes(), is(configuredStatusCodes));
    assertThat(configuration(pollersManager.scheduleClientsPollerRunnable()).statusCodes(), is(configuredStatusCodes));
    assertThat(configuration(pollersManager.scheduleKeepAliveRunnable()).statusCodes(), is(configuredStatusCodes));
  }

  @Test
  public void runnablesBackoffConfiguration() {
    assertDefault(configuration(pollersManager.scheduleApisPollerRunnable()));
    assertDefault(configuration(pollersManager.scheduleClientsPollerRunnable()));
    assertDefault(configuration(pollersManager.scheduleKeepAliveRunnable()));
  }

  @Test
  public void shutdownWhenNotEverySchedulerStarted() {
    // given creating manager with a backoffscheduler factory
    BackoffSchedulerFactory factory = mock(BackoffSchedulerFactory.class);
    // The factory is stubbed below to return this one scheduler for every create call.
    BackoffScheduler scheduler = mock(BackoffScheduler.class);
    pollersManager = new GatewayPollersManager(new GatewayConfiguration(),
                                               mock(ApiService.class),
                                               mock(ApiTrackingService.class),
                                               mock(ApiPlatformSessionFactory.class),
                                               factory,
                                               new BackoffConfigurationSupplier());

    // expect: that scheduler mock is going to be returned
    when(factory.create(any())).thenReturn(scheduler);

    // when schedule some and not all pollers and the dispose the manager
    pollersManager.scheduleApisPollerRunnable();
    // Only the APIs poller was scheduled, so shutdown must cope with the clients and keep-alive
    // pollers never having been started.
    pollersManager.shutdown();

    // then the backoff scheduler is disposed once
    verify(scheduler).dispose();
  }

  private void assertDefault(BackoffConfiguration configuration) {
    // Default expectations: 5 backoff steps, 3 backon steps, a 100.0 failure percentage and the
    // default outage status codes.
    assertThat(configuration.backoffSteps(), is(5));
    assertThat(configuration.backonSteps(), is(3));
    assertThat(configuration.failurePercentage(), is(100.0d));
    assertThat(configuration.backoff(), is(defaultBackoffFunction()));
    assertThat(configuration.backon(), is(defaultBackonFunction()));
    assertThat(configuration.statusCodes(), is(DEFAULT_OUTAGE_STATUS_CODES));
  }

  private BackoffConfiguration configuration(BackoffRunnable pollerRunnable) {
    // Walks the nested path currentState then configuration by reflection; renaming either field
    // fails only at runtime.
    return (BackoffConfiguration) new Inspector(pollerRunnable).read("currentState.configuration");
  }
}
