/*
 * Exercises ApiDeploymentCoreExtension's startup, lazy initialization and stop paths against
 * mocked deployment, platform client, lock and cluster collaborators, running every test once with
 * a deep-stubbed cluster manager and once with none. setUp wires the extension through its setters
 * and then overwrites private fields by reflective path, so the tests run against mocks for the
 * platform client, contract service and deployment service. Each test drives a sequence of
 * lifecycle calls, then reads the extension's internal deployment-listener and connection-listener
 * lists to check which listeners were registered and in what order. System properties select the
 * gatekeeper mode and metrics, and tearDown clears them between runs.
 */
package com.garletia.mule.runtime.gw.deployment;

import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static java.lang.Thread.currentThread;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assume.assumeThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientConnectionListener;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.RetriableApiTracker;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;
import com.garletia.mule.runtime.gw.metrics.event.status.ApiRequestsTracker;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.lifecyle.FlexibleGateKeeper;
import com.garletia.mule.runtime.gw.policies.lifecyle.HdpApisHealthCheckListener;
import com.garletia.mule.runtime.gw.policies.lifecyle.StrictGateKeeper;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.gw.reflection.Inspector;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;
import org.mule.tck.probe.PollingProber;

/**
 * The Parameterized runner builds one instance per row returned by data(), so each test method
 * below runs twice.
 */
@RunWith(Parameterized.class)
public class ApiDeploymentCoreExtensionTestCase extends AbstractMuleTestCase {

  /**
   * Property name for the platform encryption key; removeSecretsWhenStoppingRuntime sets it and
   * expects stop() to clear it.
   */
  public static final String ENCRYPTION_SYSTEM_PROPERTY = "anypoint.platform.encryption_key";
  /**
   * Points mule.home at a fresh temporary folder for each test, so files the extension writes
   * under the home directory do not outlive the test.
   */
  @Rule
  public SystemPropertyTemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");
  /**
   * Client id and secret are set before each test and restored after it by the rule, which also
   * undoes the secret that removeSecretsWhenStoppingRuntime sets and expects stop() to remove.
   */
  @Rule
  public SystemProperty clientId = new SystemProperty("anypoint.platform.client_id", "clientId");
  @Rule
  public SystemProperty clientSecret = new SystemProperty("anypoint.platform.client_secret", "clientSecret");
  /**
   * Either a deep-stubbed mock or null, as supplied by data();
   * clusterReadyAfterRestClientConnected skips itself when this is null.
   */
  private HazelcastClusterManager clusterManager;

  private DeploymentService deploymentService;
  private ApiPlatformClient client;
  /**
   * Kept as a field so clusterReadyAfterRestClientConnected can re-stub createLock after setUp has
   * given it a default answer.
   */
  private LockFactory lockFactory;
  private ApiDeploymentCoreExtension coreExtension;

  /**
   * Receives the single element of one data() row.
   */
  public ApiDeploymentCoreExtensionTestCase(HazelcastClusterManager clusterManager) {
    this.clusterManager = clusterManager;
  }

  @Parameterized.Parameters
  public static Collection<Object[]> data() {
    // Deep stubs let chained calls on the cluster manager return mocks instead of null; the null
    // row covers a runtime without a cluster manager.
    return Arrays.asList(new Object[][] {
        {mock(HazelcastClusterManager.class, RETURNS_DEEP_STUBS)},
        {null}
    });
  }

  @Before
  public void setUp() {
    HazelcastClusterCoreExtension clusterCoreExtension = mock(HazelcastClusterCoreExtension.class);
    ArtifactClassLoader artifactClassloader = mock(ArtifactClassLoader.class);

    deploymentService = mock(DeploymentService.class);
    client = mock(ApiPlatformClient.class);
    lockFactory = mock(LockFactory.class);
    // The cluster extension hands out whichever manager this run was parameterized with, including
    // null.
    when(clusterCoreExtension.getClusterManager()).thenReturn(clusterManager);
    // The container class loader resolves to the test's own context class loader, so classes the
    // extension loads through it come from the test classpath.
    when(artifactClassloader.getClassLoader()).thenReturn(currentThread().getContextClassLoader());
    // Every lock name yields a fresh mock Lock, whose lock and unlock calls do nothing.
    when(lockFactory.createLock(anyString())).thenReturn(mock(Lock.class));

    coreExtension = new ApiDeploymentCoreExtension();
    coreExtension.setClusterCoreExtension(clusterCoreExtension);
    coreExtension.setContainerClassLoader(artifactClassloader);
    coreExtension.setLockFactory(lockFactory);

    // These overrides must run after the extension is constructed and configured, because they
    // write straight into its private fields by dotted path, and later lifecycle calls pick up the
    // replaced values.
    injectDeploymentService(deploymentService);
    overrideExtensionLoaded();
    overrideContractService();
    overridePlatformClient();
  }

  @After
  public void tearDown() {
    // Only these two properties are cleared here; mule.home, client id and client secret are
    // restored by their rules, and the encryption key is expected to be cleared by stop().
    System.clearProperty("anypoint.platform.gatekeeper");
    System.clearProperty("anypoint.platform.metrics_enabled");
  }

  @Test
  public void metricsDisabled() {
    // With metrics off, the contains check below expects exactly three listeners, without
    // GatewayMetricsAdapter and ApiRequestsTracker.
    System.setProperty("anypoint.platform.metrics_enabled", "false");

    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    // contains demands the exact listeners in the exact order, so adding or reordering a
    // registration fails these tests.
    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(OfflineModeApiDeploymentListener.class)));
    // DefaultApiService does not appear in the listener list read by getDeploymentListeners; it is
    // expected to be registered directly with the deployment service.
    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));
  }

  @Test
  public void gateKeeperDisabled() {
    // With the gatekeeper disabled, the five listeners below are expected and no gatekeeper
    // listener.
    System.setProperty("anypoint.platform.gatekeeper", "disabled");

    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(OfflineModeApiDeploymentListener.class),
                                                  instanceOf(GatewayMetricsAdapter.class),
                                                  instanceOf(ApiRequestsTracker.class)));
    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));
  }

  @Test
  public void strictGateKeeperEnabled() {
    // The strict gatekeeper is not yet in the list after initialization; it is expected only after
    // the extension is started and the REST client initialised.
    System.setProperty("anypoint.platform.gatekeeper", "strict");

    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(OfflineModeApiDeploymentListener.class),
                                                  instanceOf(GatewayMetricsAdapter.class),
                                                  instanceOf(ApiRequestsTracker.class)));

    coreExtension.startCoreExtension();
    coreExtension.initialiseRestClient();

    // hasItem checks presence only, since the gatekeeper is appended after the five listeners
    // asserted earlier.
    assertThat(getDeploymentListeners(), hasItem(instanceOf(StrictGateKeeper.class)));

    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));
  }

  @Test
  public void flexibleGateKeeperEnabled() {
    // Same flow as the strict case, with FlexibleGateKeeper expected instead.
    System.setProperty("anypoint.platform.gatekeeper", "flexible");

    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(OfflineModeApiDeploymentListener.class),
                                                  instanceOf(GatewayMetricsAdapter.class),
                                                  instanceOf(ApiRequestsTracker.class)));

    coreExtension.startCoreExtension();
    coreExtension.initialiseRestClient();

    assertThat(getDeploymentListeners(), hasItem(instanceOf(FlexibleGateKeeper.class)));

    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));
  }

  @Test
  public void flexibleGateKeeperEnabledByDefault() {
    // No gatekeeper property is set, and startCoreExtension alone is expected to add a
    // FlexibleGateKeeper, without calling initialiseRestClient.
    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(OfflineModeApiDeploymentListener.class),
                                                  instanceOf(GatewayMetricsAdapter.class),
                                                  instanceOf(ApiRequestsTracker.class)));

    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));

    coreExtension.startCoreExtension();

    assertThat(getDeploymentListeners(), hasItem(instanceOf(FlexibleGateKeeper.class)));
  }

  @Test
  public void onFirstAppDeployed() {
    coreExtension.initialiseCoreExtension();
    // The lazy path replaces finishCoreExtensionInitialization and is expected to register the
    // gatekeeper and RetriableApiTracker directly, with no OfflineModeApiDeploymentListener, since
    // the mock client's connect succeeds.
    coreExtension.finishLazyInitialization();

    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(GatewayMetricsAdapter.class),
                                                  instanceOf(ApiRequestsTracker.class),
                                                  instanceOf(FlexibleGateKeeper.class),
                                                  instanceOf(RetriableApiTracker.class)));

    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));

    List<ApiPlatformClientConnectionListener> connectionListeners = getConnectionListeners();

    // Five connection listeners are expected, but only the first three are checked to be
    // PlatformInteractionLifecycle; the last two may be of any type.
    assertThat(connectionListeners, hasSize(5));
    assertThat(connectionListeners.get(0), instanceOf(PlatformInteractionLifecycle.class));
    assertThat(connectionListeners.get(1), instanceOf(PlatformInteractionLifecycle.class));
    assertThat(connectionListeners.get(2), instanceOf(PlatformInteractionLifecycle.class));
  }

  @Test
  public void onFirstAppDeployedAndClientInitFailure() {
    // Makes connect throw, so this run covers a client that fails to connect during lazy
    // initialization.
    doThrow(new RuntimeException()).when(client).connect();

    coreExtension.initialiseCoreExtension();
    coreExtension.finishLazyInitialization();

    // Unlike onFirstAppDeployed, the list keeps OfflineModeApiDeploymentListener and has no
    // RetriableApiTracker when connect fails.
    assertThat(getDeploymentListeners(), contains(instanceOf(HdpApisHealthCheckListener.class),
                                                  instanceOf(PolicySetDeploymentService.class),
                                                  instanceOf(OfflineModeApiDeploymentListener.class),
                                                  instanceOf(GatewayMetricsAdapter.class),
                                                  instanceOf(ApiRequestsTracker.class),
                                                  instanceOf(FlexibleGateKeeper.class)));

    verify(deploymentService).addDeploymentListener(isA(DefaultApiService.class));

    List<ApiPlatformClientConnectionListener> connectionListeners = getConnectionListeners();

    // Connection listeners are expected to be registered the same way whether or not the connect
    // call failed.
    assertThat(connectionListeners, hasSize(5));
    assertThat(connectionListeners.get(0), instanceOf(PlatformInteractionLifecycle.class));
    assertThat(connectionListeners.get(1), instanceOf(PlatformInteractionLifecycle.class));
    assertThat(connectionListeners.get(2), instanceOf(PlatformInteractionLifecycle.class));
  }

  @Test
  public void policySetDeploymentServiceRetrierWithNoDelay() {
    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    SchedulingConfiguration retrierSchedulingConfiguration = policySetDeploymentServiceRetrierConfiguration();

    // Both the initial delay and the repeat frequency of the policy-set retrier are expected to be
    // zero milliseconds.
    assertThat(retrierSchedulingConfiguration.delay(), is(Period.millis(0)));
    assertThat(retrierSchedulingConfiguration.frequency(), is(Period.millis(0)));
  }

  @Test
  public void policySetDeploymentServiceRetrierThreadName() {
    coreExtension.initialiseCoreExtension();
    coreExtension.finishCoreExtensionInitialization();

    // The retrier thread name is read from the nested private field, so renaming that field breaks
    // this test even if the name is unchanged.
    assertThat(retrierThreadName(), is("agw-policy-set-deployment"));
  }

  @Test
  public void removeSecretsWhenStoppingRuntime() throws MuleException {
    System.setProperty(ENCRYPTION_SYSTEM_PROPERTY, "GatewayTeamKey00");
    System.setProperty("anypoint.platform.client_secret", "SuperSecretClientSecret");

    // Only stop() is called, with no prior initialization, so secret removal must not depend on
    // the extension having started.
    coreExtension.stop();

    // The null default means a property that was removed reads as null rather than an empty
    // string.
    assertThat(System.getProperty(ENCRYPTION_SYSTEM_PROPERTY, null), is(nullValue()));
    assertThat(System.getProperty("anypoint.platform.client_secret", null), is(nullValue()));
  }

  @Test
  public void clusterReadyAfterRestClientConnected() {
    // Skips the null-manager run, since quorum failures only apply with a cluster manager.
    assumeThat(clusterManager, notNullValue());

    // The first createLock call throws a quorum exception and every later call returns a mock
    // lock, so the listener can appear only if the lock is requested again after the failure.
    when(lockFactory.createLock(anyString()))
        .thenThrow(ClusterQuorumException.class)
        .thenReturn(mock(Lock.class));

    coreExtension.initialiseCoreExtension();
    coreExtension.finishLazyInitialization();

    // Polls every 100 ms for up to 2000 ms, because the tracker is expected to be registered after
    // the failed lock attempt rather than during finishLazyInitialization.
    new PollingProber(2000, 100).check(new DescriptiveProbe(() -> assertThat(getDeploymentListeners(),
                                                                             hasItem(instanceOf(RetriableApiTracker.class)))));
  }

  /**
   * Reads the retrier's thread name through a dotted path of private fields on the extension.
   */
  private String retrierThreadName() {
    return (String) new Inspector(coreExtension).read("policySetDeploymentService.runnableRetrier.threadName");
  }

  private SchedulingConfiguration policySetDeploymentServiceRetrierConfiguration() {
    return (SchedulingConfiguration) new Inspector(coreExtension)
        .read("policySetDeploymentService.runnableRetrier.initialSchedulingConfiguration");
  }

  /**
   * Returns the extension's internal listener list itself; the unchecked cast relies on that field
   * holding deployment listeners.
   */
  private List<ApiDeploymentListener> getDeploymentListeners() {
    return (List<ApiDeploymentListener>) new Inspector(coreExtension)
        .read("apiService.apiNotificationManager.apiDeploymentListeners");
  }

  /**
   * Connection listeners held by the extension's client provider, read by the same dotted-path
   * mechanism.
   */
  private List<ApiPlatformClientConnectionListener> getConnectionListeners() {
    return (List<ApiPlatformClientConnectionListener>) new Inspector(coreExtension)
        .read("clientProvider.connectionListeners");
  }

  private void injectDeploymentService(DeploymentService deploymentService) {
    // Replaces the extension's deploymentService field so registrations can be verified on the
    // mock.
    overrideVariable("deploymentService").in(coreExtension).with(deploymentService);
  }

  private void overridePlatformClient() {
    // Puts the mock client inside the client provider, so connect calls reach the mock, including
    // the throwing stub in onFirstAppDeployedAndClientInitFailure.
    overrideVariable("clientProvider.client").in(coreExtension).with(client);
  }

  private void overrideExtensionLoaded() {
    // Sets extensionLoaded to true on the extension, so the lifecycle methods run with that flag
    // already set.
    overrideVariable("extensionLoaded").in(coreExtension).with(true);
  }

  private void overrideContractService() {
    overrideVariable("contractService").in(coreExtension).with(mock(ContractService.class));
  }
}
