/*
 * Wires analytics collection into the runtime. On each artifact creation it lazily builds one
 * shared event cache manager and exposes the agent queues to the artifact as custom services. It
 * also registers a per-artifact initialiser that, once the artifact's registry is ready, finishes
 * global setup and subscribes an event handler to connector message notifications. Cache setup
 * runs once, guarded by firstAppDeployed under the instance lock, and starts cloud pollers when
 * cloud caches exist; finishLazyInitialization is guarded by extensionInitialized. Undeployment
 * drops the artifact's handler, stop shuts down the pollers and dispose closes the cache
 * databases.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsNotificationListenerSupplier;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.autodiscovery.api.ApiDiscovery;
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

public class AnalyticsCoreExtension extends GatewayEntitledCoreExtension {

    /**
     * Service names under which the agent regular-events and violations-events caches are
     * registered in each artifact.
     */
    public static final String ANALYTICS_QUEUE = "_analyticsQueue";
    public static final String ANALYTICS_POLICY_VIOLATION_QUEUE = "_analyticsPolicyViolationQueue";

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsCoreExtension.class);

    @Inject
    private DeploymentService deploymentService;

    @Inject
    private EventsCollectorService eventsCollectorService;

    /**
     * Set by the container through the dependency setter; both finishLazyInitialization and
     * initializeCache dereference it, so it must be injected before any artifact is created.
     */
    private ApiDeploymentCoreExtension apiDeploymentCoreExtension;

    /**
     * Stays null unless cloud caches exist, which is why stop checks it.
     */
    private AnalyticsPollersManager pollersManager;

    private ApiPlatformClientProvider restClientProvider = new ApiPlatformClientProvider(null);
    private AnalyticsEventHandlerManager eventHandlerManager;
    private AnalyticsEventCacheManager cacheManager;
    private AnalyticsConfiguration configuration = new AnalyticsConfiguration();
    private ApiDiscovery apiDiscovery = new ApiDiscovery();
    /**
     * Makes initializeCache build the cache manager, the listener supplier and the pollers once
     * for all artifacts; later artifacts reuse the existing cacheManager.
     */
    private boolean firstAppDeployed;
    /**
     * Set only after the handler manager is built, so with analytics disabled it stays false and
     * the setup never runs.
     */
    private boolean extensionInitialized;

    @Override
    public String getName() {
        return "Analytics Collector Extension";
    }

    @Override
    public synchronized void initialiseCoreExtension() { }

    @Override
    public void finishLazyInitialization() {
        // Called from each artifact's ExtensionInitialisation, so later artifacts reuse the
        // handler manager built by the first one.
        if (!extensionInitialized && analyticsEnabled()) {
            LOGGER.debug("Starting {}", getName());
            deploymentService.addDomainDeploymentListener(this);

            // Usually already done in onArtifactCreated, where the firstAppDeployed guard makes
            // this call a no-op; the handler manager below needs cacheManager to exist.
            initializeCache();

            eventHandlerManager = new AnalyticsEventHandlerManager(apiDeploymentCoreExtension.getApiService(),
                                                                   cacheManager,
                                                                   restClientProvider.getClient(),
                                                                   eventsCollectorService);

            apiDeploymentCoreExtension.getApiService().addDeploymentListener(new AnalyticsApiDeploymentListener());
            extensionInitialized = true;
        }
    }

    private synchronized void initializeCache() {
        if (!firstAppDeployed) {
            cacheManager = new AnalyticsEventCacheManager(configuration);
            cacheManager.initialise();

            apiDeploymentCoreExtension.getNotificationListenerSuppliers()
                    .add(new AnalyticsNotificationListenerSupplier(eventsCollectorService));

            // Pollers are created and scheduled only when cloud caches were configured; with
            // agent-only delivery pollersManager stays null.
            cacheManager.getCloudCaches().ifPresent(caches -> {
                this.pollersManager = new AnalyticsPollersManager(configuration,
                                                                  caches,
                                                                  restClientProvider,
                                                                  new VariableExecutorBackoffSchedulerFactory());
                startSchedulers();
            });
            firstAppDeployed = true;
        }
    }

    @Override
    public void start() { }

    @Override
    public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
        // The selector receives the thread's context class loader before it is swapped below, that
        // is, the loader in place when the artifact is created.
        LoggingClassLoaderSelector.initialise(Thread.currentThread().getContextClassLoader());
        // Registration and cache setup run with the container's class loader as the context loader
        // for the duration of the lambda.
        ClassUtils.withContextClassLoader(containerClassLoader.getClassLoader(), () -> {
            if (analyticsEnabled() && extensionLoaded() && onlineMode()) {
                // This Initialisable service is initialised later with the artifact's own injected
                // components, and it finishes the per-artifact setup at that point.
                customizationService.registerCustomServiceImpl("analytics-queues-registration",
                                                               new ExtensionInitialisation(artifactName, this));
                // Must precede getAgentCaches, which reads cacheManager.
                initializeCache();
                // Agent caches exist only when events come from or through the agent; otherwise no
                // queues are registered for the artifact.
                cacheManager.getAgentCaches().ifPresent(caches -> {
                    customizationService.registerCustomServiceImpl(ANALYTICS_QUEUE, caches.getRegularEventsCache());
                    customizationService.registerCustomServiceImpl(ANALYTICS_POLICY_VIOLATION_QUEUE,
                                                                   caches.getViolationsEventsCache());
                });
            }
        });
    }

    @Override
    public void onUndeploymentStart(String artifactName) {
        // Null until finishLazyInitialization has run, so undeploying before then does nothing.
        if (eventHandlerManager != null) {
            eventHandlerManager.remove(artifactName);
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

    @MuleCoreExtensionDependency
    public void setApiDeploymentCoreExtension(ApiDeploymentCoreExtension apiDeploymentCoreExtension) {
        this.apiDeploymentCoreExtension = apiDeploymentCoreExtension;
    }

    private void startSchedulers() {
        pollersManager.scheduleAnalyticsRunnable();
        pollersManager.schedulePolicyViolationsRunnable();
    }

    public boolean analyticsEnabled() {
        return configuration.isEnabled();
    }

    /**
     * Per-artifact service that hands the artifact's injected notification manager, locator and
     * registry back to the outer extension.
     */
    class ExtensionInitialisation implements Initialisable {
        private final String artifactName;
        private AnalyticsCoreExtension analyticsCoreExtension;

        @Inject
        private ServerNotificationManager notificationManager;

        @Inject
        private ConfigurationComponentLocator locator;

        @Inject
        private Registry registry;

        public ExtensionInitialisation(String artifactName, AnalyticsCoreExtension analyticsCoreExtension) {
            this.artifactName = artifactName;
            this.analyticsCoreExtension = analyticsCoreExtension;
        }

        @Override
        public void initialise() {
            // Proceeds in online mode, or when ApiDiscovery finds API keys in this artifact's
            // registry.
            if (onlineMode() || !apiDiscovery.apiKeys(registry).isEmpty()) {
                analyticsCoreExtension.finishLazyInitialization();
                // When events are read from the agent, the agent caches are the cloud caches
                // themselves, and no connector listener is registered here.
                if (!configuration.eventsFromAgentEnabled()) {
                    final AnalyticsEventHandler eventHandler = eventHandlerManager.create(artifactName, locator);
                    // Assumes the registry holds a NotificationListenerRegistry; Optional.get
                    // throws if it does not.
                    registry.lookupByType(NotificationListenerRegistry.class).get()
                            .registerListener(new AnalyticsConnectorMessageNotificationListener(eventHandler));
                    // Adds the interface-to-type mapping only if it is absent, so later artifacts
                    // do not add it again.
                    if (!notificationManager.getInterfaceToTypes()
                            .containsKey(ConnectorMessageNotificationListener.class)) {
                        notificationManager.addInterfaceToType(ConnectorMessageNotificationListener.class,
                                                               ConnectorMessageNotification.class);
                    }
                }
            }
        }
    }
}
