/*
 * Hooks analytics collection into the runtime by installing, for each created artifact, a custom
 * service whose initialise step finishes the extension's lazy setup and attaches a per-application
 * event handler as a connector message notification listener. The cache manager, the notification
 * listener supplier and the pollers are built once in initializeCache, and the handler manager is
 * built once in finishLazyInitialization. The firstAppDeployed and extensionInitialized flags
 * guard these two steps, and both methods are synchronized because artifacts can reach them
 * separately. onArtifactCreated also registers the agent caches as custom services under the two
 * queue names. Undeployment drops the application's handler, stop shuts the pollers down and
 * dispose releases the caches.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsNotificationListenerSupplier;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.autodiscovery.ApiDiscovery;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientProvider;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.extension.GatewayEntitledCoreExtension;
import com.garletia.mule.runtime.gw.logging.LoggingClassLoaderSelector;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for Core Extension.
 */
public class AnalyticsCoreExtension extends GatewayEntitledCoreExtension {

  /**
   * Names under which the agent caches' regular and policy-violation event caches are registered
   * as custom services for every artifact that passes the checks in onArtifactCreated.
   */
  public static final String ANALYTICS_QUEUE = "_analyticsQueue";
  public static final String ANALYTICS_POLICY_VIOLATION_QUEUE = "_analyticsPolicyViolationQueue";

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsCoreExtension.class);

  @Inject
  private DeploymentService deploymentService;

  @Inject
  private EventsCollectorService eventsCollectorService;
  private ApiDeploymentCoreExtension apiDeploymentCoreExtension;
  private AnalyticsPollersManager pollersManager;
  private ApiPlatformClientProvider restClientProvider;
  private AnalyticsEventHandlerManager eventHandlerManager;
  private AnalyticsEventCacheManager cacheManager;
  /**
   * Built at construction, so analyticsEnabled and the service-mesh choice read the same
   * configuration from the first call onward.
   */
  private AnalyticsConfiguration configuration = new AnalyticsConfiguration();
  private ApiDiscovery apiDiscovery;

  private boolean firstAppDeployed;
  private boolean extensionInitialized;

  public AnalyticsCoreExtension() {
    // The client provider is built without a runtime id or connection retrier (it is never
    // connected here); the handler manager later takes its client from here.
    this.restClientProvider = new ApiPlatformClientProvider(null, null);
    this.apiDiscovery = new ApiDiscovery();
  }

  @Override
  public String getName() {
    return "Analytics Collector Extension";
  }

  @Override
  public synchronized void initialiseCoreExtension() {
    // do nothing yet
  }

  /**
   * Called from each artifact's ExtensionInitialisation; the flag lets only the first call made
   * while analytics is enabled do the setup, and later calls return at once.
   * apiDeploymentCoreExtension must already be set through its dependency setter, because its
   * ApiService is read here.
   */
  public synchronized void finishLazyInitialization() {

    if (!this.extensionInitialized && analyticsEnabled()) {
      LOGGER.debug("Starting {}", getName());
      this.deploymentService.addDomainDeploymentListener(this);
      // Runs before the handler manager is built because the manager takes cacheManager; if
      // onArtifactCreated already ran it, the firstAppDeployed flag turns it into a no-op.
      initializeCache();
      // The service-mesh flag passed here decides, inside the manager, which handler type each
      // application gets.
      eventHandlerManager = new AnalyticsEventHandlerManager(apiDeploymentCoreExtension.getApiService(),
                                                             cacheManager, restClientProvider.getClient(),
                                                             this.eventsCollectorService, this.configuration.isServiceMesh());
      apiDeploymentCoreExtension.getApiService().addDeploymentListener(new AnalyticsApiDeploymentListener());
      this.extensionInitialized = true;
    }
  }

  private synchronized void initializeCache() {
    // Caches, listener supplier and pollers are set up only once, on the first deployed app
    if (!firstAppDeployed) {
      cacheManager = new AnalyticsEventCacheManager(configuration);
      cacheManager.initialise();
      apiDeploymentCoreExtension.getNotificationListenerSuppliers().add(new AnalyticsNotificationListenerSupplier(eventsCollectorService));
      // Pollers exist only when cloud caches are present; otherwise pollersManager stays null, and
      // stop then skips the shutdown.
      cacheManager.getCloudCaches().ifPresent(caches -> {
        this.pollersManager = new AnalyticsPollersManager(configuration, caches, this.restClientProvider,
                                                          new VariableExecutorBackoffSchedulerFactory());
        startSchedulers();
      });
      firstAppDeployed = true;
    }
  }

  @Override
  public void start() {
    // do nothing yet
  }

  @Override
  public void onArtifactCreated(String artifactId, CustomizationService customizationService) {

    // Takes the thread's current context class loader before the block below switches the context
    // to the container's class loader.
    LoggingClassLoaderSelector.initialise(Thread.currentThread().getContextClassLoader());
    ClassUtils.withContextClassLoader(containerClassLoader.getClassLoader(), () -> {
      // When any of the three checks fails, the artifact gets no initialisation service and no
      // queues.
      if (analyticsEnabled() && extensionLoaded() && onlineMode()) {
        // The registered object is Initialisable, so its initialise method does the per-artifact
        // handler setup once its injected fields are filled.
        customizationService.registerCustomServiceImpl("analytics-queues-registration",
                                                       new ExtensionInitialisation(artifactId, this));
        // Makes sure cacheManager exists before its agent caches are read on the next line.
        initializeCache();
        // Without agent caches no queues are registered, but the initialisation service above
        // stays registered.
        cacheManager.getAgentCaches().ifPresent(caches -> {
          customizationService.registerCustomServiceImpl(ANALYTICS_QUEUE, caches.getRegularEventsCache());
          customizationService.registerCustomServiceImpl(ANALYTICS_POLICY_VIOLATION_QUEUE, caches.getViolationsEventsCache());
        });
      }
    });
  }

  @Override
  public void onUndeploymentStart(String appName) {
    // The handler manager exists only after the first lazy initialisation, so undeploying before
    // that does nothing.
    if (eventHandlerManager != null) {
      eventHandlerManager.remove(appName);
    }
  }

  @Override
  public void stop() {
    if (pollersManager != null) {
      pollersManager.shutdown();
    }
  }

  @Override
  public void dispose() {
    if (cacheManager != null) {
      cacheManager.dispose();
    }
  }

  /**
   * Set by the container as a core-extension dependency; the lazy initialisation and
   * initializeCache both read it.
   */
  @MuleCoreExtensionDependency
  public void setApiDeploymentCoreExtension(ApiDeploymentCoreExtension apiDeploymentCoreExtension) {
    this.apiDeploymentCoreExtension = apiDeploymentCoreExtension;
  }

  private void startSchedulers() {
    pollersManager.scheduleAnalyticsRunnable();
    pollersManager.schedulePolicyViolationsRunnable();
  }

  public boolean analyticsEnabled() {
    return this.configuration.isEnabled();
  }

  /**
   * A non-static inner class, so it uses the outer instance's apiDiscovery and eventHandlerManager
   * directly.
   */
  class ExtensionInitialisation implements Initialisable {

    @Inject
    private ServerNotificationManager notificationManager;
    @Inject
    private ConfigurationComponentLocator locator;
    @Inject
    private Registry registry;

    private final String artifactName;
    private AnalyticsCoreExtension analyticsCoreExtension;

    public ExtensionInitialisation(String artifactName, AnalyticsCoreExtension analyticsCoreExtension) {
      this.artifactName = artifactName;
      this.analyticsCoreExtension = analyticsCoreExtension;
    }

    @Override
    public void initialise() {
      // Goes ahead in online mode, or offline when apiDiscovery finds API keys in this artifact's
      // registry; otherwise no handler or listener is set up.
      if (onlineMode() || !apiDiscovery.apiKeys(registry).isEmpty()) {
        // Must run before the next line, because it creates eventHandlerManager on the first call.
        analyticsCoreExtension.finishLazyInitialization();
        // The handler is stored under the artifact name, the same name onUndeploymentStart
        // removes.
        AnalyticsEventHandler eventHandler = eventHandlerManager.create(artifactName, locator);

        // Optional.get throws NoSuchElementException if the registry has no
        // NotificationListenerRegistry.
        registry.lookupByType(NotificationListenerRegistry.class).get().registerListener(new AnalyticsConnectorMessageNotificationListener(eventHandler));

        // Map the connector message listener interface to its notification type if not mapped yet
        if (!notificationManager.getInterfaceToTypes().containsKey(ConnectorMessageNotificationListener.class)) {
          notificationManager.addInterfaceToType(ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class);
        }
      }
    }

  }

}
