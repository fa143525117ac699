package com.garletia.mule.runtime.gw.analytics;

import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.API_ID;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.APP;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.request;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.response;

import com.garletia.mule.gateway.events.collector.service.EventsCollectorProvider;
import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.Host;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.notification.PolicyNotification;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.internal.notification.DefaultNotificationListenerRegistry;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.module.deployment.internal.DefaultApplication;
import org.mule.runtime.module.launcher.coreextension.ContainerInjectorBuilder;

/**
 * Does the container's and the host's part for the analytics core extension: builds it and the API deployment extension
 * it depends on (that one as {@link GatewayDeploymentExample} does), hands them the container class loader, the
 * services and each other, and deploys application "orders-app" (its flow, an autodiscovery of API 4242 on it, its
 * component locator and notification managers), telling the extensions each step; the HTTP listener's and the applied
 * policies' part is the notifications of a request and its response. The gateway settings (system properties) must be
 * set before it is built.
 */
public class AnalyticsHost implements AutoCloseable {

  public final ApiDeploymentCoreExtension deploymentExtension;
  public final AnalyticsCoreExtension extension = new AnalyticsCoreExtension();
  private final AnalyticsFixture app = new AnalyticsFixture();
  private final Host deploymentService = new Host();
  private final DefaultNotificationListenerRegistry notifications = new DefaultNotificationListenerRegistry();
  private DefaultApplication application;

  public AnalyticsHost() throws Exception {
    // The services come from their providers, as the container would build them.
    ContractService contractService = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
    EventsCollectorService collector = (EventsCollectorService) new EventsCollectorProvider().getServiceDefinition().getService();
    deploymentExtension = GatewayDeploymentExample.extension(deploymentService, contractService);
    ClassLoader classLoader = getClass().getClassLoader();
    extension.setContainerClassLoader(() -> classLoader);
    // Set before injection, because analytics depends on the deployment extension.
    extension.setApiDeploymentCoreExtension(deploymentExtension);
    // Injects the events collector and the deployment service, as the container injects core
    // extensions.
    new ContainerInjector(collector).withDeploymentService(deploymentService).build().inject(extension);
  }

  /**
   * The container's initialisation of both extensions: the api-gateway license check.
   */
  public void initialise() throws Exception {
    // The deployment extension goes first, since analytics depends on it.
    deploymentExtension.initialise();
    extension.initialise();
  }

  /**
   * From just behind the license check: the deployment extension's own initialisation and what its first application
   * starts; then the application is deployed, with the analytics initialisation the extension registers for it
   * (injected and initialised as the host does with custom services).
   */
  public void deployBehindTheLicenseCheck() throws Exception {
    // Called directly, because without a license initialise stops before these steps.
    deploymentExtension.initialiseCoreExtension();
    deploymentExtension.finishLazyInitialization();
    SimpleRegistry registry = app.registry();
    // Registers the registry under its own name, along with the notification managers, as the host
    // does for an application.
    registry.registerObject("_muleRegistry", registry);
    registry.registerObject("_muleNotificationListenerRegistry", notifications);
    registry.registerObject("_serverNotificationManager", new ServerNotificationManager());

    application = new DefaultApplication(APP, registry);
    // Extensions are told the deployment started before the analytics initialisation runs for the
    // app, and finished only after it.
    deploymentService.startDeployment(application);
    // Injected from the app's registry before initialise, as the host treats custom services.
    registry.inject(extension.new ExtensionInitialisation(APP, extension)).initialise();
    deploymentService.finishDeployment(APP, registry);
  }

  public boolean apiTracked() {
    // False while the API is unknown or has no tracking info yet.
    return deploymentExtension.getApiService().get(new ApiKey(API_ID)).map(api -> api.getTrackingInfo().isTracked())
        .orElse(false);
  }

  public int policiesApplied() {
    return application.getPolicies().size();
  }

  /**
   * What the application notifies for one request: its HTTP listener got it; each policy the gateway applied to the
   * application answered the flow's 200 with the given status code (a policy that turns it into an error rejected
   * the request); the listener sent the response, whose headers are given back.
   */
  @SuppressWarnings("unchecked")
  public MultiMap<String, String> sendRequest(String method, String path, int statusCode) {
    notifications.fireNotification(new ConnectorMessageNotification(app.event(request(method, path, "User-Agent", "curl/8")),
                                                                    app.source, ConnectorMessageNotification.MESSAGE_RECEIVED));
    // Each policy first sees the flow's 200 from next, then ends with statusCode. So any
    // statusCode other than 200 means the policy made the error. With no policies, only the
    // listener's two notifications are sent.
    for (PolicyParametrization policy : application.getPolicies().values()) {
      for (NotificationListener<PolicyNotification> listener : policy.getNotificationListeners()) {
        listener.onNotification(new PolicyNotification(app.event(response(200)), app.source, PolicyNotification.AFTER_NEXT));
        listener.onNotification(new PolicyNotification(app.event(response(statusCode)), app.source,
                                                       PolicyNotification.PROCESS_END));
      }
    }
    // The same object goes into the notification, so headers the listeners add to it are the ones
    // returned.
    AnalyticsFixture.ResponseAttributes response = response(statusCode);
    notifications.fireNotification(new ConnectorMessageNotification(app.event(response), app.source,
                                                                    ConnectorMessageNotification.MESSAGE_RESPONSE));
    return response.headers;
  }

  @Override
  public void close() throws Exception {
    // Analytics is stopped before the extension it depends on.
    extension.stop();
    extension.dispose();
    deploymentExtension.stop();
    deploymentExtension.dispose();
    new MapDBContractRepository().dispose();
  }

  private static class ContainerInjector extends ContainerInjectorBuilder<ContainerInjector> {

    ContainerInjector(EventsCollectorService collector) {
      // Registered under the service's class name, for injection into the extension.
      registerObject(EventsCollectorService.class.getName(), collector);
    }

    @Override
    protected ContainerInjector getThis() {
      // The builder's methods return this subclass, so calls can be chained.
      return this;
    }
  }
}
