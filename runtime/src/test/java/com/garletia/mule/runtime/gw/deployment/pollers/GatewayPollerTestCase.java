/*
 * Runs the same checks against three GatewayPoller implementations (the APIs poller, the
 * keep-alive poller and the clients poller). Each poller is built by a function from a mocked
 * BackoffSchedulerFactory that always hands back one mocked BackoffScheduler. schedule() returns a
 * BackoffRunnable, and its configuration is read by reflection through the path
 * "currentState.configuration". The tests cover default backoff values, outage status codes taken
 * from a system property, and whether shutdown disposes the scheduler. The base class clears the
 * backoff system properties before and after each test, so a property set in one run does not
 * reach the next parameter.
 */
package com.garletia.mule.runtime.gw.deployment.pollers;

import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.GatewayPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.GatewayApisPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.GatewayClientsPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.GatewayKeepAlivePoller;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class GatewayPollerTestCase extends GatewayPollersTestCase {

  /**
   * This is a function of the factory rather than a ready poller, so setUp can build a fresh
   * poller around each test's new mock factory.
   */
  private Function<BackoffSchedulerFactory, GatewayPoller> pollerManagerSupplier;
  private GatewayPoller pollerManager;
  private BackoffScheduler scheduler;

  /**
   * Each row is a one-element Object[] holding a builder function, and JUnit passes it to the
   * constructor, so every test runs three times.
   */
  @Parameterized.Parameters
  public static Collection<Object[]> parameters() {
    // The casts give each lambda a target type; without them a lambda cannot sit inside an
    // Object[] initializer.
    return Arrays.asList(new Object[][] {{(Function<BackoffSchedulerFactory, GatewayPoller>) (factory -> new GatewayApisPoller(
                                                                                                                               new GatewayConfiguration(),
                                                                                                                               mock(ApiTrackingService.class),
                                                                                                                               mock(ApiPlatformSessionFactory.class),
                                                                                                                               factory,
                                                                                                                               new BackoffConfigurationSupplier()))},
        {(Function<BackoffSchedulerFactory, GatewayPoller>) (factory -> new GatewayKeepAlivePoller(
                                                                                                   new GatewayConfiguration(),
                                                                                                   mock(ApiTrackingService.class),
                                                                                                   mock(PolicyDeploymentTracker.class),
                                                                                                   mock(ApiPlatformSessionFactory.class),
                                                                                                   factory,
                                                                                                   new BackoffConfigurationSupplier()))},
        {(Function<BackoffSchedulerFactory, GatewayPoller>) (factory -> new GatewayClientsPoller(
                                                                                                  new GatewayConfiguration(),
                                                                                                  mock(ApiTrackingService.class),
                                                                                                  mock(ApiPlatformSessionFactory.class),
                                                                                                  factory,
                                                                                                  new BackoffConfigurationSupplier(),
                                                                                                  mock(PlatformClientsRetriever.class)))}});
  }

  public GatewayPollerTestCase(Function<BackoffSchedulerFactory, GatewayPoller> pollerManagerSupplier) {
    this.pollerManagerSupplier = pollerManagerSupplier;
  }

  /**
   * super.setUp() runs first so the backoff system properties are cleared before the poller is
   * built.
   */
  @Override
  public void setUp() {
    super.setUp();

    BackoffSchedulerFactory factory = mock(BackoffSchedulerFactory.class);
    this.scheduler = mock(BackoffScheduler.class);
    // any() makes the factory return the same scheduler whatever argument the poller passes, so
    // the shutdown tests can verify calls on it.
    when(factory.create(any())).thenReturn(scheduler);

    this.pollerManager = this.pollerManagerSupplier.apply(factory);
  }

  @Test
  public void runnablesWithDefaultStatusCodes() {
    // No outage property is set here, so the runnable's configuration must carry the platform's
    // default outage status codes.
    assertThat(configuration(pollerManager.schedule()).statusCodes(), is(PlatformClientConfiguration.DEFAULT_OUTAGE_STATUS_CODES));
  }

  @Test
  public void runnablesWithCustomStatusCodes() {
    List<Integer> configuredStatusCodes = asList(522, 429, 666);
    // The property is set after the poller was built in setUp, so the test expects the
    // configuration to be read no earlier than schedule(). The value has spaces after the commas,
    // yet it must parse to exactly [522, 429, 666] in that order.
    System.setProperty("anypoint.platform.outage_status_codes", "522, 429, 666");
    assertThat(configuration(pollerManager.schedule()).statusCodes(), is(configuredStatusCodes));
  }

  @Test
  public void runnablesBackoffConfiguration() {
    // The runnable built by schedule() must hold the full default backoff configuration when no
    // backoff property is set.
    assertDefault(configuration(pollerManager.schedule()));
  }

  @Test
  public void shutdownWhenPollerNotStarted() {
    // If schedule() was never called, shutdown must make no call at all on the scheduler mock.
    pollerManager.shutdown();
    verifyNoMoreInteractions(scheduler);
  }

  @Test
  public void shutdownWhenDisposed() {
    // After schedule() has obtained the scheduler from the factory, shutdown must dispose it.
    pollerManager.schedule();
    pollerManager.shutdown();
    verify(scheduler).dispose();
  }

  /**
   * Repeats the default values asserted in BackoffConfigurationTestCase, so a change to the
   * defaults must be made in both places.
   */
  private void assertDefault(BackoffConfiguration configuration) {
    assertThat(configuration.backoffSteps(), is(5));
    assertThat(configuration.backonSteps(), is(3));
    assertThat(configuration.failurePercentage(), is(100d));
    assertThat(configuration.backoff(), is(defaultBackoffFunction()));
    assertThat(configuration.backon(), is(defaultBackonFunction()));
    assertThat(configuration.statusCodes(), is(PlatformClientConfiguration.DEFAULT_OUTAGE_STATUS_CODES));
  }

  /**
   * The Inspector reads the nested private state by its field path, so renaming currentState or
   * its configuration field breaks every test here.
   */
  private BackoffConfiguration configuration(BackoffRunnable pollerRunnable) {
    return new Inspector(pollerRunnable).read("currentState.configuration");
  }
}
