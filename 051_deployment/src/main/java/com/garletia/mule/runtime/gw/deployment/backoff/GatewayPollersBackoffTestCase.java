/*
 * Checks that the keep-alive, APIs and clients pollers reschedule themselves with exactly the
 * delays a BackoffSimulation predicts. Each scenario builds a simulation from the poller's own
 * scheduling configuration and marks ranges of iterations with a status code. It wraps the
 * simulation in a SimulatedSessionStatusFactory that the poller uses as its platform session
 * factory. It then runs the recorded tasks one by one, comparing each task the observable executor
 * logged against the simulated delay. Dispersion is verified and then replaced with an identity
 * function on both sides, so delays are deterministic. The "anypoint.platform.backoff" system
 * property is the only global state, and setUp resets it.
 */
package com.garletia.mule.runtime.gw.deployment.backoff;

import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.function.dispersion.RangeDispersant;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.anypoint.test.backoff.BackoffTestCase;
import com.garletia.anypoint.test.backoff.engine.BackoffSimulation;
import com.garletia.anypoint.test.backoff.scheduler.factory.FixedExecutorBackoffSchedulerFactory;
import com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService;
import com.garletia.anypoint.tests.scheduler.observer.ScheduledTask;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.backoff.mocks.SimulatedSessionStatusFactory;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.GatewayApisPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.GatewayClientsPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.GatewayKeepAlivePoller;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;

import java.util.function.Function;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Helpers such as executorLogger, scheduledRunnable, iteration, read and the expected dispersants
 * come from BackoffTestCase, since this class declares none of them.
 */
public class GatewayPollersBackoffTestCase extends BackoffTestCase {

  /**
   * Mocks shared by every poller built within one test; setUp recreates them, so stubbing never
   * carries over between tests.
   */
  private Api api;
  private ApiTrackingService apiTrackingService;
  private PolicyDeploymentTracker policyDeploymentTracker;

  @Override
  @Before
  public void setUp() {
    super.setUp();

    apiTrackingService = mock(ApiTrackingService.class);
    policyDeploymentTracker = mock(PolicyDeploymentTracker.class);
    // Deep stubs let trackAnApi stub chained calls like
    // api.getImplementation().getFlow().getMuleContext() without mocking each intermediate object.
    api = mock(Api.class, RETURNS_DEEP_STUBS);

    // Cleared before each test so that backoffDisabled setting it to "false" cannot change how
    // later tests behave.
    System.clearProperty("anypoint.platform.backoff");
  }

  @Test
  public void noInteractionKeepAliveRemainsStable() {
    noInteractionRemainsStable(keepAliveConfiguration(), this::keepAliveRunnable);
  }

  @Test
  public void noInteractionApisRemainsStable() {
    noInteractionRemainsStable(apisConfiguration(), this::apisRunnable);
  }

  @Test
  public void noInteractionClientsRemainsStable() {
    noInteractionRemainsStable(clientsConfiguration(), this::clientsRunnable);
  }

  private void noInteractionRemainsStable(SchedulingConfiguration schedulingConfiguration,
                                          Function<SimulatedSessionStatusFactory, BackoffRunnable> backoffRunnableFactory) {
    int simulationIterations = 100;

    // No failure ranges are added, so the expected delays follow the poller's plain schedule for
    // all 100 iterations.
    BackoffSimulation simulation = backoffSimulation(schedulingConfiguration).simulate(simulationIterations);

    SimulatedSessionStatusFactory platformFactory = simulatedPlatformSession(simulation);

    // Unlike the other scenarios, this path neither stubs a tracked API nor strips dispersion from
    // the runnable; it calls the four-argument assertion directly.
    BackoffRunnable backoffRunnable = backoffRunnableFactory.apply(platformFactory);

    assertExecutionMatchesSimulation(backoffRunnable, simulation, platformFactory, simulationIterations);
  }

  @Test
  public void keepAliveBackoffBackon() {
    runBackoffBackonSimulation(keepAliveConfiguration(), this::noDispersionKeepAliveRunnable);
  }

  @Test
  public void apisBackoffBackon() {
    runBackoffBackonSimulation(apisConfiguration(), this::noDispersionApisRunnable);
  }

  @Test
  public void clientsBackoffBackon() {
    runBackoffBackonSimulation(clientsConfiguration(), this::noDispersionClientsRunnable);
  }

  private void runBackoffBackonSimulation(SchedulingConfiguration schedulingConfiguration,
                                          Function<SimulatedSessionStatusFactory, BackoffRunnable> backoffRunnableFactory) {
    // A run of 503 responses starting at iteration 0, followed by recovery, checked over 11
    // iterations.
    BackoffSimulation simulation = backoffSimulation(schedulingConfiguration).off(0, 7, 503).simulate(11);

    assertExecutionMatchesSimulation(backoffRunnableFactory, simulation, 11);
  }

  @Test
  public void keepAliveDoNotBackoffOnAllErrors() {
    doNotBackoffOnAllErrors(keepAliveConfiguration(), this::noDispersionKeepAliveRunnable);
  }

  @Test
  public void apisDoNotBackoffOnAllErrors() {
    doNotBackoffOnAllErrors(apisConfiguration(), this::noDispersionApisRunnable);
  }

  @Test
  public void clientsDoNotBackoffOnAllErrors() {
    doNotBackoffOnAllErrors(clientsConfiguration(), this::noDispersionClientsRunnable);
  }

  private void doNotBackoffOnAllErrors(SchedulingConfiguration schedulingConfiguration,
                                       Function<SimulatedSessionStatusFactory, BackoffRunnable> backoffRunnableFactory) {
    // A long 418 range combined with disabled(), so the expected delays come from a simulation
    // that is not backing off.
    BackoffSimulation simulation =
        backoffSimulation(schedulingConfiguration).off(0, 77, 418)
            .disabled()
            .simulate(100);

    assertExecutionMatchesSimulation(backoffRunnableFactory, simulation, 100);
  }

  @Test
  public void keepAliveHalfUpFullDown() {
    halfUpFullDown(keepAliveConfiguration(), this::noDispersionKeepAliveRunnable);
  }

  @Test
  public void apisHalfUpFullDown() {
    halfUpFullDown(apisConfiguration(), this::noDispersionApisRunnable);
  }

  @Test
  public void clientsHalfUpFullDown() {
    halfUpFullDown(clientsConfiguration(), this::noDispersionClientsRunnable);
  }

  private void halfUpFullDown(SchedulingConfiguration schedulingConfiguration,
                              Function<SimulatedSessionStatusFactory, BackoffRunnable> backoffRunnableFactory) {
    // A short 503 range followed by 17 more iterations, long enough to follow the delays after the
    // failures end.
    BackoffSimulation simulation = backoffSimulation(schedulingConfiguration).off(0, 3, 503).simulate(20);

    assertExecutionMatchesSimulation(backoffRunnableFactory, simulation, 20);
  }

  @Test
  public void keepAliveOscillation() {
    oscillation(keepAliveConfiguration(), this::noDispersionKeepAliveRunnable);
  }

  @Test
  public void apisOscillation() {
    oscillation(apisConfiguration(), this::noDispersionApisRunnable);
  }

  @Test
  public void clientsOscillation() {
    oscillation(clientsConfiguration(), this::noDispersionClientsRunnable);
  }

  private void oscillation(SchedulingConfiguration schedulingConfiguration,
                           Function<SimulatedSessionStatusFactory, BackoffRunnable> backoffRunnableFactory) {
    // Several 503 windows separated by short gaps, checking how the delay keeps moving between
    // backoff and backon when failures return before recovery completes.
    BackoffSimulation simulation =
        backoffSimulation(schedulingConfiguration).off(0, 2, 503).off(4, 6, 503).off(8, 12, 503)
            .off(14, 15, 503)
            .off(16, 37, 503)
            .off(38, 41, 503).simulate(60);

    assertExecutionMatchesSimulation(backoffRunnableFactory, simulation, 60);
  }

  @Test
  public void backoffDisabled() {
    // setUp clears this property for the next test; here the simulation is also marked disabled,
    // and the runnable keeps its own configuration.
    System.setProperty("anypoint.platform.backoff", "false");

    BackoffSimulation simulation = backoffSimulation(keepAliveConfiguration()).off(0, 50, 503).disabled().simulate(50);

    assertExecutionMatchesSimulation(this::keepAliveRunnable, simulation, 50);
  }

  /**
   * schedule() returns the poller's BackoffRunnable, and its configuration is swapped before any
   * iteration runs; the other two variants below do the same.
   */
  private BackoffRunnable noDispersionApisRunnable(SimulatedSessionStatusFactory platformFactory) {
    return withNoDispersion(apisPollersManager(platformFactory).schedule());
  }

  private BackoffRunnable noDispersionClientsRunnable(SimulatedSessionStatusFactory platformFactory) {
    return withNoDispersion(clientsPollersManager(platformFactory).schedule());
  }

  private BackoffRunnable noDispersionKeepAliveRunnable(SimulatedSessionStatusFactory platformFactory) {
    return withNoDispersion(keepAlivePollersManager(platformFactory).schedule());
  }

  /**
   * Makes the pollers see one started, unblocked API in READY status, both as a tracked API and as
   * one requiring contracts, so each run has something to report or fetch.
   */
  private void trackAnApi() {
    when(apiTrackingService.getTrackedApis()).thenReturn(asList(api));
    when(apiTrackingService.getTrackedApisRequiringContracts()).thenReturn(asList(api));
    when(api.getImplementation().getFlow().getMuleContext().isStarted()).thenReturn(true);
    when(api.getImplementation().gatekeeperStatus().isBlocked()).thenReturn(false);
    when(api.getImplementation().gatekeeperStatus().status()).thenReturn(GatekeeperStatus.READY);
  }

  private BackoffRunnable keepAliveRunnable(SimulatedSessionStatusFactory platformFactory) {
    return keepAlivePollersManager(platformFactory).schedule();
  }

  private BackoffRunnable apisRunnable(SimulatedSessionStatusFactory platformFactory) {
    return apisPollersManager(platformFactory).schedule();
  }

  private BackoffRunnable clientsRunnable(SimulatedSessionStatusFactory platformFactory) {
    return clientsPollersManager(platformFactory).schedule();
  }

  /**
   * Entry point for the failure scenarios: it stubs the tracked API first, then builds the session
   * factory and runnable from the same simulation before delegating.
   */
  private void assertExecutionMatchesSimulation(
                                                Function<SimulatedSessionStatusFactory, BackoffRunnable> backoffRunnableFactory,
                                                BackoffSimulation simulation, int simulationIterations) {
    trackAnApi();

    SimulatedSessionStatusFactory platformFactory = simulatedPlatformSession(simulation);

    BackoffRunnable backoffRunnable = backoffRunnableFactory.apply(platformFactory);

    assertExecutionMatchesSimulation(backoffRunnable, simulation, platformFactory, simulationIterations);
  }

  private void assertExecutionMatchesSimulation(BackoffRunnable backoffRunnable,
                                                BackoffSimulation simulation,
                                                SimulatedSessionStatusFactory platformFactory,
                                                int simulationIterations) {
    // Order matters in each step: the factory must be switched to iteration i before the task
    // runs, so the session answers with that iteration's planned status.
    IntStream.range(0, simulationIterations).forEach(i -> {

      platformFactory.iteration(i);

      scheduledRunnable(i).run();

      // The recorded task at index i must be the same runnable instance with simulation.delay(i)
      // in milliseconds; that is why withNoDispersion returns the runnable it was given rather
      // than a copy.
      assertThat(iteration(i), executorLogger.scheduledTasks().get(i),
                 is(new ScheduledTask(backoffRunnable, simulation.delay(i), 0, MILLISECONDS)));

    });
  }

  /**
   * Each poller gets a fresh GatewayConfiguration, the shared mocks and the simulated session
   * factory, plus a scheduler factory tied to the logging executor, so every reschedule is
   * recorded.
   */
  private GatewayApisPoller apisPollersManager(ApiPlatformSessionFactory platformSessionFactory) {
    return new GatewayApisPoller(new GatewayConfiguration(), apiTrackingService, platformSessionFactory,
                                 backoffSchedulerFactory(), new BackoffConfigurationSupplier());
  }

  private GatewayClientsPoller clientsPollersManager(ApiPlatformSessionFactory platformSessionFactory) {
    // The clients retriever shares the same session factory and tracking service, so its platform
    // calls also follow the simulation.
    return new GatewayClientsPoller(new GatewayConfiguration(), apiTrackingService, platformSessionFactory,
                                    backoffSchedulerFactory(), new BackoffConfigurationSupplier(),
                                    new PlatformClientsRetriever(platformSessionFactory, apiTrackingService));
  }

  private GatewayKeepAlivePoller keepAlivePollersManager(ApiPlatformSessionFactory platformSessionFactory) {
    // Only the keep-alive poller also receives the policy deployment tracker mock.
    return new GatewayKeepAlivePoller(new GatewayConfiguration(), apiTrackingService, policyDeploymentTracker,
                                      platformSessionFactory, backoffSchedulerFactory(), new BackoffConfigurationSupplier());
  }

  private BackoffSimulation backoffSimulation(SchedulingConfiguration schedulingConfiguration) {
    // Uses the poller's initial delay and frequency together with the default configuration. That
    // configuration goes through the same dispersion check and replacement as the runnable, so
    // both sides compute delays from identical parameters.
    return new BackoffSimulation(schedulingConfiguration.delay(), schedulingConfiguration.frequency(),
                                 withNoDispersion(backoffConfiguration()));
  }

  private SimulatedSessionStatusFactory simulatedPlatformSession(BackoffSimulation simulation) {
    return new SimulatedSessionStatusFactory(simulation);
  }

  private BackoffSchedulerFactory backoffSchedulerFactory() {
    // A new executor per call, but all of them report into the one inherited executorLogger, so
    // scheduledTasks() holds tasks from the poller under test.
    return new FixedExecutorBackoffSchedulerFactory(new ObservableScheduledExecutorService(executorLogger));
  }

  private SchedulingConfiguration keepAliveConfiguration() {
    // Built with null collaborators only to read configuration(); these instances are never
    // scheduled.
    return new GatewayKeepAlivePoller(new GatewayConfiguration(), null, null, null, null, null).configuration();
  }

  private SchedulingConfiguration apisConfiguration() {
    return new GatewayApisPoller(new GatewayConfiguration(), null, null, null, null).configuration();
  }

  private SchedulingConfiguration clientsConfiguration() {
    return new GatewayClientsPoller(new GatewayConfiguration(), null, null, null, null, null).configuration();
  }

  // Checks the expected dispersion, then replaces it with a configuration without dispersion so the simulation is deterministic
  protected BackoffConfiguration withNoDispersion(BackoffConfiguration configuration) {
    // read follows the dotted field path inside the configuration; a cast failure or a dispersant
    // different from the expected one fails the test before any replacement happens.
    assertThat("Backoff dispersion function ill configured", (RangeDispersant) read(configuration,
                                                                                    "backoffFunction.function.dispersant"),
               is(expectedBackoffDispersion()));
    assertThat("Backon dispersion function ill configured",
               (RangeDispersant) read(configuration, "backonFunction.function.dispersant"),
               is(expectedBackonDispersion()));

    // Identity functions stand in for the dispersants, removing random spread. The same values are
    // returned for every input, so the simulation and the runnable end up with equal
    // configurations.
    return new BackoffConfiguration.Builder(true)
        .backoff(2.5, 14, 5, Function.identity())
        .backon(2.5, 14, 3, Function.identity())
        .build();
  }

  private BackoffRunnable withNoDispersion(BackoffRunnable backoffRunnable) {
    // Requires schedule() to have already populated currentState.configuration; the override then
    // replaces that field in place on the live runnable.
    BackoffConfiguration configuration = read(backoffRunnable, "currentState.configuration");

    overrideVariable("currentState.configuration").in(backoffRunnable).with(withNoDispersion(configuration));

    return backoffRunnable;
  }

  private BackoffConfiguration backoffConfiguration() {
    // Default builder values with the flag set to true; withNoDispersion only reads its
    // dispersants to check them before substituting its own fixed configuration.
    return new BackoffConfiguration.Builder(true).build();
  }

}
