package com.garletia.mule.runtime.gw.analytics;

import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.API_ID;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.APP;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.FLOW;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.request;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.response;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anEmptyMap;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.gateway.events.collector.service.EventsCollectorProvider;
import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.autodiscovery.ByIdAutodiscovery;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;

import apiplatform.standin.ApiPlatformStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.notification.DefaultNotificationListenerRegistry;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;

/**
 * The analytics core extension as the container runs it, after the API deployment extension it depends on: without a
 * license entitled to api-gateway it registers nothing for an application; from just behind that check, an HTTP request
 * through the tracked API of a deployed application becomes an analytics event that the pollers post to the platform
 * (the stand-in on 127.0.0.1).
 */
public class AnalyticsCoreExtensionTestCase {

  private static final String[] PROPERTIES = {PlatformClientConfiguration.BASE_URI, PlatformClientConfiguration.CLIENT_ID,
      PlatformClientConfiguration.CLIENT_SECRET, GateKeeperConfiguration.GATEKEEPER, "anypoint.platform.metrics_enabled",
      "anypoint.platform.analytics_base_uri", "anypoint.platform.analytics_cache_file",
      "anypoint.platform.analytics_policy_violations_file", "anypoint.platform.analytics_push_freq", "mule.home"};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final HostDeploymentService deploymentService = new HostDeploymentService();
  private final AnalyticsFixture app = new AnalyticsFixture();
  private ApiPlatformStandIn platform;
  private ApiDeploymentCoreExtension deploymentExtension;
  private AnalyticsCoreExtension extension;

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    System.setProperty("mule.home", folder.getRoot().getAbsolutePath());
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    System.setProperty(PlatformClientConfiguration.CLIENT_ID, "runtime-client");
    System.setProperty(PlatformClientConfiguration.CLIENT_SECRET, "runtime-secret");
    System.setProperty(GateKeeperConfiguration.GATEKEEPER, "disabled");
    System.setProperty("anypoint.platform.metrics_enabled", "false");
    System.setProperty("anypoint.platform.analytics_base_uri", platform.baseUri());
    System.setProperty("anypoint.platform.analytics_cache_file", folder.getRoot() + "/events.db");
    System.setProperty("anypoint.platform.analytics_policy_violations_file", folder.getRoot() + "/violations.db");
    System.setProperty("anypoint.platform.analytics_push_freq", "1");

    // What the container does: class loader, services, and each extension the other depends on.
    ContractService contractService = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
    EventsCollectorService collector = (EventsCollectorService) new EventsCollectorProvider().getServiceDefinition().getService();
    ClassLoader classLoader = getClass().getClassLoader();
    deploymentExtension = new ApiDeploymentCoreExtension();
    deploymentExtension.setContainerClassLoader(() -> classLoader);
    deploymentExtension.setClusterCoreExtension(mock(ClusterCoreExtension.class));
    extension = new AnalyticsCoreExtension();
    extension.setContainerClassLoader(() -> classLoader);
    extension.setApiDeploymentCoreExtension(deploymentExtension);
    ContainerInjector injector = new ContainerInjector(contractService, collector);
    injector.withDeploymentService(deploymentService).build().inject(deploymentExtension);
    injector.build().inject(extension);
  }

  @After
  public void tearDown() throws Exception {
    extension.stop();
    extension.dispose();
    deploymentExtension.stop();
    deploymentExtension.dispose();
    platform.close();
    new MapDBContractRepository().dispose();
    for (String property : PROPERTIES) {
      System.clearProperty(property);
    }
  }

  @Test
  public void refusedWithoutTheApiGatewayLicense() throws Exception {
    extension.initialise();

    assertThat(extension.extensionLoaded(), is(false));
    DefaultCustomizationService customizationService = new DefaultCustomizationService();
    extension.onArtifactCreated(APP, customizationService);
    assertThat(customizationService.getCustomServices(), is(anEmptyMap()));
  }

  @Test
  public void requestThroughTrackedApiIsPostedToThePlatform() throws Exception {
    platform.registerApi(API_ID, "api-etag-1", "{\"trackingInfo\": {\"instanceName\": \"orders\", \"organizationId\": \"org-1\","
        + " \"environmentId\": \"env-1\"}, \"policies\": [], \"slas\": []}");
    deploymentExtension.initialise();
    extension.initialise();
    assertThat(extension.extensionLoaded(), is(false));
    // From just behind the license check: the deployment extension's own initialisation and what its first application
    // starts, as in its own test; then the application, with what the analytics extension registers for it.
    deploymentExtension.initialiseCoreExtension();
    deploymentExtension.finishLazyInitialization();
    DefaultNotificationListenerRegistry notifications = deploymentService.deploy();
    await(() -> deploymentExtension.getApiService().get(new ApiKey(API_ID)).get().getTrackingInfo().isTracked());

    // the HTTP listener's notifications of one request and its response
    notifications.fireNotification(new ConnectorMessageNotification(app.event(request("GET", "/orders", "User-Agent", "curl/8")),
                                                                    app.source, ConnectorMessageNotification.MESSAGE_RECEIVED));
    notifications.fireNotification(new ConnectorMessageNotification(app.event(response(200)), app.source,
                                                                    ConnectorMessageNotification.MESSAGE_RESPONSE));

    List<String> posted = platform.posts(AnalyticsPollersManager.EVENTS_PATH);
    await(() -> !posted.isEmpty());
    assertThat(posted.get(0), containsString("\"apiVersionId\":" + API_ID));
    assertThat(posted.get(0), containsString("\"path\":\"/orders\""));
    assertThat(posted.get(0), containsString("\"statusCode\":200"));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
      Thread.sleep(50);
    }
    assertThat("condition reached", condition.getAsBoolean());
  }

  private static class ContainerInjector extends ContainerInjectorBuilder<ContainerInjector> {

    ContainerInjector(ContractService contractService, EventsCollectorService collector) {
      registerObject(ContractService.class.getName(), contractService);
      registerObject(EventsCollectorService.class.getName(), collector);
    }

    @Override
    protected ContainerInjector getThis() {
      return this;
    }
  }

  /**
   * The host's part: deploys application "orders-app", whose registry holds its flow, an autodiscovery of API 4242 on it,
   * its component locator and notification managers, and the analytics initialisation the extension registers for it
   * (injected and initialised as the host does with custom services); the listeners are told each step.
   */
  private class HostDeploymentService implements DeploymentService {

    private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Application> applications = new CopyOnWriteArrayList<>();

    DefaultNotificationListenerRegistry deploy() throws Exception {
      SimpleRegistry registry = new SimpleRegistry();
      DefaultNotificationListenerRegistry notifications = new DefaultNotificationListenerRegistry();
      registry.registerObject("_muleRegistry", registry);
      registry.registerObject(FLOW, app.flow);
      ByIdAutodiscovery autodiscovery = new ByIdAutodiscovery();
      autodiscovery.setId(API_ID);
      autodiscovery.setFlowRef(FLOW);
      registry.registerObject("autodiscovery", autodiscovery);
      registry.registerObject("_muleConfigurationComponentLocator", app.locator);
      registry.registerObject("_muleNotificationListenerRegistry", notifications);
      registry.registerObject("_serverNotificationManager", new ServerNotificationManager());
      Application application = mock(Application.class);
      when(application.getArtifactName()).thenReturn(APP);
      when(application.getRegistry()).thenReturn(registry);
      applications.add(application);

      listeners.forEach(listener -> listener.onDeploymentStart(APP));
      listeners.forEach(listener -> listener.onArtifactCreated(APP, new DefaultCustomizationService()));
      registry.inject(extension.new ExtensionInitialisation(APP, extension)).initialise();
      listeners.forEach(listener -> listener.onArtifactInitialised(APP, registry));
      listeners.forEach(listener -> listener.onDeploymentSuccess(APP));
      return notifications;
    }

    @Override
    public List<Application> getApplications() {
      return applications;
    }

    @Override
    public void addDeploymentListener(DeploymentListener listener) {
      listeners.add(listener);
    }

    @Override
    public void removeDeploymentListener(DeploymentListener listener) {
      listeners.remove(listener);
    }

    @Override
    public Application findApplication(String name) {
      return applications.stream().filter(app -> app.getArtifactName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void addStartupListener(StartupListener listener) {}
  }
}
