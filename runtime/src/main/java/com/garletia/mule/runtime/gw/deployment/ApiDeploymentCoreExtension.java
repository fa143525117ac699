/*
 * Sets up the API gateway inside the runtime. The constructor builds the configuration, the
 * backoff retriers and the platform client provider, while start() does nothing. The real wiring
 * waits until an application's registry initialises the ExtensionInitialisation registered in
 * onArtifactCreated, which calls finishLazyInitialization only when online mode is on or the
 * application declares API keys. That call builds the policy store, the deployment services, the
 * configuration cache and the tracking, metrics and health-check objects, links them as listeners,
 * and then starts the watcher and the platform services. In cluster mode, cache initialisation and
 * the client connection wait for cluster readiness, and primary-node work waits for both readiness
 * and a primary notification.
 */
package com.garletia.mule.runtime.gw.deployment;

import static com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor.errorMessage;
import static com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypterFactory.createDefaultRuntimeEncrypter;
import static java.lang.System.currentTimeMillis;
import static java.util.Optional.empty;
import static java.util.UUID.randomUUID;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.api.agent.GatewayCoreExtension;
import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.autodiscovery.ApiDiscovery;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientProvider;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionServicesLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionServicesLifecycleFactory;
import com.garletia.mule.runtime.gw.deployment.quorum.ClusterReadyRetrier;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.replication.DistributedApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.replication.StandaloneApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.service.CoreServicesClientsRepository;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.DefaultApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.type.DeploymentTarget;
import com.garletia.mule.runtime.gw.extension.GatewayEntitledCoreExtension;
import com.garletia.mule.runtime.gw.hdp.listener.HdpDeploymentListener;
import com.garletia.mule.runtime.gw.logging.LoggingClassLoaderSelector;
import com.garletia.mule.runtime.gw.logging.OneTimeWarning;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsFactory;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.deployment.DefaultPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.encryption.DefaultPolicyConfigurationEncrypter;
import com.garletia.mule.runtime.gw.policies.factory.DefaultPolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.EncryptedPolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyConfigurationSanitizer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.lifecyle.DefaultHealthCheck;
import com.garletia.mule.runtime.gw.policies.lifecyle.GateKeeperSupplier;
import com.garletia.mule.runtime.gw.policies.lifecyle.HdpApisHealthCheckListener;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.offline.OfflinePolicyWatcher;
import com.garletia.mule.runtime.gw.policies.service.DefaultMultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultTransactionalPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.provider.FileSystemPolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.provider.GatewayPolicyTemplateDescriptorFactory;
import com.garletia.mule.runtime.gw.policies.template.resolver.HandlebarsPolicyTemplateResolver;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;
import com.garletia.mule.runtime.gw.util.ClassUtils;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.healthcheck.HealthCheckValidator;
import org.mule.runtime.api.healthcheck.ReadyStatus;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;
import org.slf4j.Logger;

/**
 * Acts as a core extension, as a listener told when this node becomes the primary cluster node,
 * and as a startup listener that only logs the total startup time.
 */
public class ApiDeploymentCoreExtension extends GatewayEntitledCoreExtension
    implements GatewayCoreExtension, PrimaryClusterNodeListener, StartupListener {
  private static final Logger LOGGER = getLogger(ApiDeploymentCoreExtension.class);
  /**
   * Key under which each artifact's HealthCheckValidatorHolder is registered in onArtifactCreated
   * and later looked up in ExtensionInitialisation, so both sides must use this same name.
   */
  private static final String AGW_HEALTHCHECK_HOLDER = "agw-healthcheck-holder";

  /**
   * Captured when the instance is built, so the time logged in onAfterStartup covers everything
   * from construction until all applications have started.
   */
  private final long startTime = currentTimeMillis();

  private final GatewayConfiguration configuration;
  private final ApiPlatformClientProvider clientProvider;
  private final BackoffConfigurationSupplier backoffConfigurationSupplier;
  private final OneTimeWarning missingClientCredentialErrorWarn;
  private final BackoffRunnableRetrierFactory backoffRunnableRetrierFactory;

  /**
   * Monitor for onNotification, so that checking both flags and calling primaryNode happen as one
   * step.
   */
  private final Object lock = new Object();
  /**
   * Set in onClusterReady before the primary check, so onNotification ignores any primary
   * notification that arrives earlier.
   */
  private final AtomicBoolean clusterReady = new AtomicBoolean();
  /**
   * Becomes true after the first primaryNode call, so later notifications do not start the
   * primary-node work again.
   */
  private final AtomicBoolean primaryNodeMarked = new AtomicBoolean();
  /**
   * Created in initialiseCoreExtension and used by ExtensionInitialisation to check whether an
   * application declares API keys.
   */
  private ApiDiscovery apiDiscovery;
  @Inject
  private ContractService contractService;
  @Inject
  private DeploymentService deploymentService;
  private LockFactory lockFactory;
  private ClusterCoreExtension clusterCoreExtension;
  private OfflinePolicyWatcher offlinePolicyWatcher;
  private ApiPlatformClient restClient;
  private PolicyNotificationListenerSuppliers notificationListenerSuppliers;
  private ApiService apiService;
  private HdpDeploymentListener hdpDeploymentListener;
  private ApiTrackingService apiTrackingService;
  private ApiConfigurationCache apiConfigurationCache;
  private PlatformInteractionServicesLifecycle platformInteractionServicesLifecycle;
  private ApiDeploymentListener offlineModeDeploymentListener;
  private PolicySetDeploymentService policySetDeploymentService;
  private HealthCheck healthCheck;
  /**
   * Read and written only inside the synchronized finishLazyInitialization.
   */
  private boolean extensionInitialized;
  /**
   * Set only after configureClient returns true, so a failed configuration lets a later
   * initialiseRestClient call try again.
   */
  private boolean restClientInitialized;
  /**
   * Starts empty, so dispose and initialiseRestClient can call ifPresent without a null check even
   * when lazy initialisation never ran.
   */
  private Optional<GatewayMetricsAdapter> metricsCollector = empty();

  private ClusterReadyRetrier clusterReadyRetrier;
  private DefaultTransactionalPolicyDeploymentService transactionalDeploymentService;
  private DefaultPolicyDeploymentTracker policyDeploymentTracker;
  /**
   * One random identifier per instance, passed to both the client provider and the metrics factory
   * so they report the same runtime.
   */
  private String runtimeId = randomUUID().toString();

  /**
   * Builds only what needs no injected services; the order matters because the retrier factory
   * reads the configuration and the client provider takes that factory's platform connection
   * retrier.
   */
  public ApiDeploymentCoreExtension() {
    configuration = new GatewayConfiguration();
    backoffConfigurationSupplier = new BackoffConfigurationSupplier();
    backoffRunnableRetrierFactory = new BackoffRunnableRetrierFactory(configuration);
    clientProvider = new ApiPlatformClientProvider(runtimeId, backoffRunnableRetrierFactory.platformConnectionRetrier());
    missingClientCredentialErrorWarn =
        new OneTimeWarning(LOGGER, "Client ID or Client Secret were not provided. API Platform client is DISABLED.");
  }

  /**
   * Relies on deploymentService and lockFactory already being injected, because DefaultApiService,
   * HdpDeploymentListener and ClusterReadyRetrier capture them here.
   */
  @Override
  public void initialiseCoreExtension() {
    apiDiscovery = new ApiDiscovery();
    notificationListenerSuppliers = new PolicyNotificationListenerSuppliers();
    apiService = new DefaultApiService(deploymentService);
    hdpDeploymentListener = new HdpDeploymentListener(apiService, deploymentService);
    clusterReadyRetrier = new ClusterReadyRetrier(configuration.quorum(), lockFactory);

  }

  @Override
  public String getName() {
    return "API Gateway Extension";
  }


  @Override
  public ApiPlatformClient apiPlatformClient() {
    return clientProvider.getClient();
  }

  /**
   * Synchronized so two applications initialising at once cannot both see the flag as false. If
   * either step throws, the flag stays false and a later call runs the whole sequence again.
   */
  public synchronized void finishLazyInitialization() {
    if (!extensionInitialized) {
      finishCoreExtensionInitialization();
      startCoreExtension();
      extensionInitialized = true;
    }
  }

  /**
   * Needs clusterCoreExtension to be set already, because the listener registration and isCluster
   * use it straight away.
   */
  public void finishCoreExtensionInitialization() {
    clusterCoreExtension.registerPrimaryNodeListener(this);
    LOGGER.info("Starting {} in {} mode", getName(), isCluster() ? "CLUSTERED" : "STANDALONE");

    if (configuration.platformClient().isOnPrem()) {
      LOGGER.info("Running in On Prem mode.");
    }

    if (configuration.securityConfiguration().isEncryptionEnabled()) {
      LOGGER.debug("An encryption key is present. Policies and API contracts will be encrypted");
    } else {
      LOGGER.debug("No encryption key provided. Policies and API contracts won't be encrypted");
    }

    // Taken here because getPolicyFactory passes it to the template provider; configuring and
    // connecting the client happen later in initialiseRestClient.
    restClient = clientProvider.getClient();

    contractService.contractSupplier(apiService);
    contractService.contractPrefetch(apiService);

    // initialize services
    policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
    // One store shared by the transactional service, the deployer and the policy set service, so
    // all of them read and write the same stored policies.
    DefaultPolicyStore policyStore = new DefaultPolicyStore(new EncryptedPropertiesSerializer());
    transactionalDeploymentService =
        new DefaultTransactionalPolicyDeploymentService(policyDeploymentTracker,
                                                        policyStore,
                                                        getPolicyFactory(),
                                                        new DefaultPolicyDeployer(policyStore, notificationListenerSuppliers,
                                                                                  new PolicyParametrizationFactory()));

    // Sits on top of the transactional service and is shared by the policy set service and the
    // offline watcher.
    MultiplexingPolicyDeploymentService policyDeploymentService =
        new DefaultMultiplexingPolicyDeploymentService(apiService, policyDeploymentTracker,
                                                       transactionalDeploymentService);

    // A new lock local to this call and handed only to the policy set service; it is a different
    // object from the lock field used by onNotification.
    ReentrantLock lock = new ReentrantLock();
    policySetDeploymentService =
        new DefaultPolicySetDeploymentService(backoffRunnableRetrierFactory.policySetDeploymentServiceRetrier(),
                                              policyDeploymentService, policyDeploymentTracker, policyStore,
                                              new PolicyTemplateStore(), apiService, lock);
    offlinePolicyWatcher = new OfflinePolicyWatcher(policyDeploymentService);

    // The distributed cache needs the cluster manager, the lock factory and a contract repository,
    // while the standalone one only wraps the policy set service.
    apiConfigurationCache =
        isCluster()
            ? new DistributedApiConfigurationCache(apiService, policySetDeploymentService, lockFactory,
                                                   clusterCoreExtension.getClusterManager(),
                                                   new MapDBContractRepository())
            : new StandaloneApiConfigurationCache(policySetDeploymentService);

    // Registered on apiService below and removed by a connection listener in initialiseRestClient
    // once the platform client connects.
    offlineModeDeploymentListener = new OfflineModeApiDeploymentListener(apiConfigurationCache, policySetDeploymentService);

    apiTrackingService = new DefaultApiTrackingService(apiService, policySetDeploymentService,
                                                       apiConfigurationCache, contractService,
                                                       configuration.onApiDeletedConfiguration());
    // Subscribed to policy deployments, contracts and API deployments so that it sees all three
    // kinds of change.
    HdpApisHealthCheckListener hdpApisHealthCheckListener = new HdpApisHealthCheckListener(apiService);
    policySetDeploymentService.addPolicyDeploymentListener(hdpApisHealthCheckListener);
    apiService.addApiContractsListener(hdpApisHealthCheckListener);
    apiService.addDeploymentListener(hdpApisHealthCheckListener);

    // The cast works only if the ApiService instance is also a DeploymentListener. Runtime
    // deployment events reach apiService, which then passes API events on to the listeners added
    // below.
    deploymentService.addDeploymentListener((DeploymentListener) apiService);
    deploymentService.addDeploymentListener(hdpDeploymentListener);
    apiService.addDeploymentListener(policySetDeploymentService);
    apiService.addDeploymentListener(offlineModeDeploymentListener);

    metricsCollector = new GatewayMetricsFactory().from(runtimeId, restClient, configuration, deploymentService,
                                                        apiService, policyDeploymentTracker);
    // Reports gateway information once; if the factory returned empty, nothing happens.
    collectGatewayMetrics();
    healthCheck = new DefaultHealthCheck(apiService);

    // A failure here is only logged, so startup continues with the templates left in place.
    if (configuration.platformClient().deleteUnusedTemplatesOnStart()) {
      try {
        LOGGER.debug("Deleting policy templates not in use");
        policySetDeploymentService.cleanUnusedTemplates();
      } catch (Exception e) {
        LOGGER.warn("Unexpected error deleting policy templates not in use", e);
      }
    }

    // Only initialised here; startCoreExtension starts it after all listeners are wired.
    offlinePolicyWatcher.initialise();
  }

  /**
   * Runs right after finishCoreExtensionInitialization, because it uses the services that method
   * builds.
   */
  public void startCoreExtension() {
    deploymentService.addStartupListener(this);

    // A start failure is logged and not rethrown, so the gatekeeper, the platform lifecycle and
    // the client setup still run.
    try {
      offlinePolicyWatcher.start();
    } catch (Exception e) {
      LOGGER.error("An unexpected exception was raised when loading in Gateway Pollers Core Extension. {}",
                   errorMessage(e));
    }

    // The gatekeeper is optional; when present, it follows policy deployments, policy updates,
    // contracts and API deployments.
    new GateKeeperSupplier(configuration.gateKeeper(), apiService, transactionalDeploymentService).get().ifPresent(gateKeeper -> {
      policySetDeploymentService.addPolicyDeploymentListener(gateKeeper);
      transactionalDeploymentService.addPolicyUpdateListener(gateKeeper);
      apiService.addApiContractsListener(gateKeeper);
      apiService.addDeploymentListener(gateKeeper);
    });

    // The final flag is true only when standalone; in cluster mode, primary-only work is signalled
    // later through primaryNode in onNotification.
    platformInteractionServicesLifecycle =
        new PlatformInteractionServicesLifecycleFactory()
            .create(apiService, apiTrackingService, policyDeploymentTracker, clientProvider,
                    new VariableExecutorBackoffSchedulerFactory(), backoffConfigurationSupplier,
                    backoffRunnableRetrierFactory, !isCluster());

    // In a cluster, cache initialisation and the client connection wait for the retrier to call
    // onClusterReady; standalone mode runs them at once.
    if (isCluster()) {
      clusterReadyRetrier.deferTillClusterReady(this::onClusterReady);
    } else {
      apiConfigurationCache.initialise(apiTrackingService);
      initialiseRestClient();
    }
  }

  /**
   * Sets clusterReady before checking for the primary role. Any primary notification that arrived
   * earlier was ignored by onNotification, so this check makes sure a node that is already primary
   * still starts its primary-node work.
   */
  public void onClusterReady() {
    LOGGER.debug("Cluster is ready, finishing initialization...");
    apiConfigurationCache.initialise(apiTrackingService);
    clusterReady.set(true);
    if (clusterCoreExtension.getClusterManager().isPrimaryPollingInstance()) {
      onNotification();
    }

    initialiseRestClient();
  }

  /**
   * {@inheritDoc}.
   * <p>
   * Notifies the core services lifecycle once the cluster is ready and this node notified it is the primary one. Guarantees
   * a single call.
   * </p>
   */
  @Override
  public void onNotification() {
    // Example: a notification before readiness finds clusterReady false and does nothing;
    // onClusterReady then calls this on the primary node, which runs primaryNode and sets the
    // mark, so any later notification is skipped.
    synchronized (lock) {
      if (clusterReady.get() && !primaryNodeMarked.get()) {
        LOGGER.info("We have become the primary cluster node. Starting API Manager runnables");
        platformInteractionServicesLifecycle.primaryNode();
        primaryNodeMarked.set(true);
      }
    }
  }

  /**
   * Runs for every created artifact. It hands the artifact's context class loader to the logging
   * selector, then switches to the container class loader to register services.
   */
  @Override
  public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
    LoggingClassLoaderSelector.initialise(Thread.currentThread().getContextClassLoader());
    ClassUtils.withContextClassLoader(containerClassLoader.getClassLoader(), () -> {
      if (extensionLoaded()) {
        // The application's registry injects and initialises this object, and that is what
        // triggers the lazy initialisation.
        customizationService.registerCustomServiceImpl("api-deployment-initialization", new ExtensionInitialisation(this));
        // The clients repository is registered only in online mode, built from the current
        // platform client.
        if (onlineMode()) {
          customizationService.registerCustomServiceImpl("clients-repository",
                                                         new CoreServicesClientsRepository(clientProvider.getClient(),
                                                                                           configuration.platformClient()
                                                                                               .legacyProviderEnabled()));
        }
        customizationService.registerCustomServiceImpl("hdp-apis-healthcheck", new HashMap<>());
      }
      // Registered for every artifact, even when the extension is not loaded; until set is called,
      // its ready() reports true.
      customizationService.registerCustomServiceImpl(AGW_HEALTHCHECK_HOLDER,
                                                     new HealthCheckValidatorHolder(this, artifactName));
      LOGGER.debug("HealthCheckValidatorHolder registered for application " + artifactName);
    });
  }

  /**
   * A non-static inner class whose registry is injected by the application. Its initialise runs
   * during the application's own lifecycle, not the extension's.
   */
  class ExtensionInitialisation implements Initialisable {

    private ApiDeploymentCoreExtension apiDeploymentCoreExtension;

    @javax.inject.Inject
    private Registry registry;

    public ExtensionInitialisation(ApiDeploymentCoreExtension apiDeploymentCoreExtension) {
      this.apiDeploymentCoreExtension = apiDeploymentCoreExtension;
    }

    @Override
    public void initialise() {
      ClassUtils.withContextClassLoader(apiDeploymentCoreExtension.containerClassLoader.getClassLoader(), () -> {
        // Offline applications with no API keys leave the extension uninitialised; any online
        // application, or any application with API keys, triggers the one-time initialisation.
        if (apiDeploymentCoreExtension.onlineMode()
            || !apiDeploymentCoreExtension.apiDiscovery.apiKeys(registry).isEmpty()) {
          apiDeploymentCoreExtension.finishLazyInitialization();
        }

        // Only applications with API keys reach this point, so finishLazyInitialization has just
        // run and healthCheck has been built.
        if (!apiDeploymentCoreExtension.apiDiscovery.apiKeys(registry).isEmpty()) {
          registry.lookupByName(AGW_HEALTHCHECK_HOLDER)
              .ifPresent(h -> ((HealthCheckValidatorHolder) h).set(apiDeploymentCoreExtension.healthCheck));
        }
      });
    }
  }

  /**
   * Registered before the gateway health check exists and filled in later by
   * ExtensionInitialisation; until then it answers ready.
   */
  private static class HealthCheckValidatorHolder implements HealthCheckValidator {

    private ApiDeploymentCoreExtension apiDeploymentCoreExtension;
    private String artifactName;
    private HealthCheckValidator validator;

    public HealthCheckValidatorHolder(ApiDeploymentCoreExtension apiDeploymentCoreExtension, String artifactName) {
      this.apiDeploymentCoreExtension = apiDeploymentCoreExtension;
      this.artifactName = artifactName;
    }

    void set(HealthCheck healthCheck) {
      LOGGER.debug("HealthCheckValidatorHolder initialized for application " + artifactName);
      // Looks up the validator for this holder's own artifact from the shared health check.
      this.validator = healthCheck.getValidator(artifactName);
    }

    @Override
    public ReadyStatus ready() {
      if (validator != null) {
        return validator.ready();
      }
      // Reports ready when no validator has been set, for example for applications without API
      // keys.
      return () -> true;
    }
  }

  @Override
  public void start() {
    // Do nothing here. Initialization happens lazily, see finishLazyInitialization.
  }

  /**
   * Clears the secrets before shutting down the client. The watcher exists only if lazy
   * initialisation ran, hence the null check.
   */
  @Override
  public void stop() throws MuleException {
    removeSecretsFromSystem();
    clientProvider.shutdown();
    if (offlinePolicyWatcher != null) {
      offlinePolicyWatcher.stop();
    }
  }

  /**
   * Lazily created members are null-checked because finishLazyInitialization may never have run;
   * the retrier factory is built in the constructor and is always disposed.
   */
  @Override
  public void dispose() {
    metricsCollector.ifPresent(GatewayMetricsAdapter::dispose);
    if (platformInteractionServicesLifecycle != null) {
      platformInteractionServicesLifecycle.dispose();
    }
    if (offlinePolicyWatcher != null) {
      offlinePolicyWatcher.dispose();
    }
    backoffRunnableRetrierFactory.dispose();
    LoggingClassLoaderSelector.dispose();
    if (this.clusterReadyRetrier != null) {
      this.clusterReadyRetrier.dispose();
    }
  }

  @Override
  public void onAfterStartup() {
    // The elapsed time is computed only when debug logging is on.
    if (LOGGER.isDebugEnabled()) {
      long elapsedTime = currentTimeMillis() - startTime;
      LOGGER.debug("-= All applications started (took " + elapsedTime + "ms" + ")");
    }
  }

  /**
   * Set by the container as a core-extension dependency; isCluster and
   * finishCoreExtensionInitialization both need it.
   */
  @MuleCoreExtensionDependency
  public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension) {
    this.clusterCoreExtension = clusterCoreExtension;
  }

  @Inject
  public void setLockFactory(LockFactory factory) {
    this.lockFactory = factory;
  }

  public ApiService getApiService() {
    return apiService;
  }

  public PolicyNotificationListenerSuppliers getNotificationListenerSuppliers() {
    return notificationListenerSuppliers;
  }

  public HealthCheck healthCheck() {
    return healthCheck;
  }


  public Optional<GatewayMetricsAdapter> metricsCollector() {
    return metricsCollector;
  }


  /**
   * Called from the standalone start and from onClusterReady. In offline mode it logs the warning
   * on each call. If configureClient returns false, the flag stays false and a later call retries.
   */
  void initialiseRestClient() {
    // Only initialize client in appropriate mode
    if (!this.restClientInitialized) {
      if (onlineMode()) {
        if (clientProvider.configureClient(configuration)) {
          // Once connected, offline-mode handling of API deployments stops, because its listener
          // is removed from apiService.
          clientProvider.addConnectionListener(() -> apiService.removeDeploymentListener(offlineModeDeploymentListener));
          // The metrics adapter, when present, is also notified of connections.
          metricsCollector.ifPresent(clientProvider::addConnectionListener);
          clientProvider.connectClient();
          this.restClientInitialized = true;
        }
      } else {
        missingClientCredentialErrorWarn.warn();
      }
    }
  }

  private void collectGatewayMetrics() {
    metricsCollector
        .ifPresent(gatewayMetricsAdapter -> gatewayMetricsAdapter
            .gatewayInformation(MuleManifest.getProductVersion(),
                                DeploymentTarget.getDeploymentTarget(),
                                isCluster(),
                                configuration,
                                new AnalyticsConfiguration()));
  }

  private boolean isCluster() {
    // Cluster mode is decided only by whether the cluster extension has a cluster manager.
    return clusterCoreExtension.getClusterManager() != null;
  }

  /**
   * Clears the client secret and the encryption key from the configuration held in memory.
   */
  private void removeSecretsFromSystem() {
    configuration.platformClient().clearClientSecret();
    configuration.securityConfiguration().clearEncryptionKey();
  }

  /**
   * Both factories share the template resolver, the provider and the schema-validating sanitizer;
   * the encrypted one is chosen when encryption is enabled and is also told whether to encrypt
   * only sensitive values.
   */
  private PolicyFactory getPolicyFactory() {
    HandlebarsPolicyTemplateResolver templateResolver = new HandlebarsPolicyTemplateResolver();
    GatewayPolicyTemplateDescriptorFactory policyTemplateDescriptorFactory = new GatewayPolicyTemplateDescriptorFactory();
    FileSystemPolicyTemplateProvider templateProvider = new FileSystemPolicyTemplateProvider(restClient,
                                                                                             policyTemplateDescriptorFactory,
                                                                                             new PolicyTemplateStore());
    PolicyConfigurationSanitizer sanitizer =
        new PolicyConfigurationSanitizer(configuration.platformServices().getValidateSchemas());
    return configuration.securityConfiguration().isEncryptionEnabled()
        ? new EncryptedPolicyFactory(templateResolver,
                                     templateProvider,
                                     new DefaultPolicyConfigurationEncrypter(createDefaultRuntimeEncrypter(),
                                                                             configuration.securityConfiguration()
                                                                                 .isSensitiveOnlyEncryption()),
                                     sanitizer)
        : new DefaultPolicyFactory(templateResolver, templateProvider, sanitizer);
  }
}
