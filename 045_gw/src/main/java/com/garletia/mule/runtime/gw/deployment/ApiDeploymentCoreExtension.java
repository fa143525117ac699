/*
 * Wires the gateway's API and policy deployment machinery into the Mule runtime and connects it to
 * the API platform. The constructor builds only the platform client provider, and
 * initialiseCoreExtension creates discovery, notification suppliers and the API service. The heavy
 * wiring waits for the first application whose ExtensionInitialisation (registered per artifact in
 * onArtifactCreated) finds online mode or declared API keys and calls finishLazyInitialization.
 * That wiring builds policy stores and services, picks a distributed or standalone configuration
 * cache depending on whether a Hazelcast manager exists, and chains listeners onto the API
 * service. In online mode the REST client is then configured and connected, and on connection the
 * offline-mode listener is dropped.
 */
package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.api.agent.GatewayCoreExtension;
import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.autodiscovery.api.ApiDiscovery;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientProvider;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.replication.DistributedApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.replication.StandaloneApiConfigurationCache;
import com.garletia.mule.runtime.gw.deployment.service.CoreServicesClientsRepository;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.deployment.tracking.DefaultApiTrackingService;
import com.garletia.mule.runtime.gw.extension.GatewayEntitledCoreExtension;
import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypterFactory;
import com.garletia.mule.runtime.gw.logging.LoggingClassLoaderSelector;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.encryption.DefaultPolicyConfigurationEncrypter;
import com.garletia.mule.runtime.gw.policies.factory.DefaultPolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.EncryptedPolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.lifecyle.DefaultHealthCheck;
import com.garletia.mule.runtime.gw.policies.lifecyle.GateKeeperSupplier;
import com.garletia.mule.runtime.gw.policies.lifecyle.HdpApisHealthCheckListener;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.offline.OfflinePolicyWatcher;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.template.provider.FileSystemPolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.resolver.HandlebarsPolicyTemplateResolver;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;
import com.garletia.mule.runtime.module.cluster.api.ClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.healthcheck.HealthCheckValidator;
import org.mule.runtime.api.healthcheck.ReadyStatus;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiDeploymentCoreExtension extends GatewayEntitledCoreExtension implements GatewayCoreExtension, PrimaryClusterNodeListener, StartupListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiDeploymentCoreExtension.class);
    /**
     * Registry name under which onArtifactCreated registers each artifact's
     * HealthCheckValidatorHolder and under which ExtensionInitialisation later looks it up to
     * attach the health check.
     */
    private static final String AGW_HEALTHCHECK_HOLDER = "agw-healthcheck-holder";
    /**
     * Taken when the extension is constructed; onAfterStartup logs the time elapsed since then as
     * the total application startup time.
     */
    private final long startTime = System.currentTimeMillis();
    private final GatewayConfiguration configuration = new GatewayConfiguration();
    /**
     * Built in the constructor because its retrier reads configuration, which field initialisers
     * have already set by the time the constructor body runs.
     */
    private final ApiPlatformClientProvider clientProvider;
    private final BackoffConfigurationSupplier backoffConfigurationSupplier = new BackoffConfigurationSupplier();
    private ApiDiscovery apiDiscovery;
    @Inject
    private ContractService contractService;
    @Inject
    private DeploymentService deploymentService;
    private ClusterCoreExtension clusterCoreExtension;
    private OfflinePolicyWatcher offlinePolicyWatcher;
    private ApiPlatformClient restClient;
    private PolicyNotificationListenerSuppliers notificationListenerSuppliers;
    private ApiService apiService;
    private ApiTrackingService apiTrackingService;
    private ApiConfigurationCache apiConfigurationCache;
    private ContractSnapshots contractSnapshots;
    private PlatformInteractionManager platformInteractionManager;
    private ApiDeploymentListener offlineModeDeploymentListener;
    private PolicySetDeploymentService policySetDeploymentService;
    private HealthCheck healthCheck;
    /**
     * Set once the one-time wiring in finishLazyInitialization has run, so later artifacts do not
     * rebuild services or register listeners twice.
     */
    private boolean extensionInitialized;
    /**
     * Only becomes true when clientProvider.configureClient succeeds, so each later
     * finishLazyInitialization call in online mode tries the client setup again.
     */
    private boolean restClientInitialized;
    /**
     * Keeps the missing-credentials warning to a single log line across all artifacts.
     */
    private boolean missingClientCredentialErrorShown;

    public ApiDeploymentCoreExtension() {
        clientProvider = new ApiPlatformClientProvider(platformConnectionRetrier());
    }

    @Override
    public void initialiseCoreExtension() {
        this.apiDiscovery = new ApiDiscovery();
        this.notificationListenerSuppliers = new PolicyNotificationListenerSuppliers();
        // Created here rather than in the lazy wiring so getApiService and the contract supplier
        // have a service before any application triggers the full setup.
        this.apiService = new DefaultApiService(deploymentService);
    }

    @Override
    public String getName() {
        return "API Gateway Extension";
    }

    /**
     * Called from each artifact's ExtensionInitialisation; synchronized so two applications
     * initialising at once cannot both pass the flag checks and wire the extension twice. The
     * wiring runs once, while the client step repeats on every call until it succeeds, and in
     * offline mode it only warns once.
     */
    public synchronized void finishLazyInitialization() {
        if (!extensionInitialized) {
            finishCoreExtensionInitialization();
            startCoreExtension();
            extensionInitialized = true;
        }
        if (!restClientInitialized) {
            if (onlineMode()) {
                initialiseRestClient();
            } else {
                if (!missingClientCredentialErrorShown) {
                    LOGGER.warn("Client ID or Client Secret were not provided. API Platform client is DISABLED.");
                    missingClientCredentialErrorShown = true;
                }
            }
        }
    }

    public void finishCoreExtensionInitialization() {
        // Assumes the cluster extension injected through setClusterCoreExtension is the Hazelcast
        // one; a null manager means the runtime is standalone and no primary-node callback is
        // registered.
        HazelcastClusterManager hazelcastManager = ((HazelcastClusterCoreExtension) clusterCoreExtension).getHazelcastManager();
        if (hazelcastManager != null) {
            hazelcastManager.registerPrimaryNodeListener(this);
        }

        LOGGER.info("Starting {} in {} mode", getName(), (hazelcastManager != null ? "CLUSTERED" : "STANDALONE"));
        if (configuration.platformClient().isOnPrem()) {
            LOGGER.info("Running in On Prem mode.");
        }

        if (configuration.securityConfiguration().isEncryptionEnabled()) {
            LOGGER.debug("An encryption key is present. Policies and API contracts will be encrypted");
        } else {
            LOGGER.debug("No encryption key provided. Policies and API contracts won't be encrypted");
        }

        // Must be assigned before getPolicyFactory is called below, because the template provider
        // it builds receives restClient.
        this.restClient = clientProvider.getClient();
        contractService.contractSupplier(apiService);

        // One tracker and one store are shared by the policy deployment service and the policy set
        // deployment service so both see the same deployed-policy state.
        DefaultPolicyDeploymentTracker policyDeploymentTracker = new DefaultPolicyDeploymentTracker();
        DefaultPolicyStore policyStore = new DefaultPolicyStore(new EncryptedPropertiesSerializer());

        PolicyDeploymentService policyDeploymentService = new DefaultPolicyDeploymentService(apiService, notificationListenerSuppliers, policyDeploymentTracker, policyStore, getPolicyFactory());
        this.policySetDeploymentService = new DefaultPolicySetDeploymentService(policySetRetrier(), policyDeploymentService, policyDeploymentTracker, policyStore);

        this.offlinePolicyWatcher = new OfflinePolicyWatcher(policyDeploymentService);

        this.contractSnapshots = new ContractSnapshots(apiService, new ReentrantLock());

        // In a cluster the cache is shared through Hazelcast and also needs the API service and
        // contract snapshots; standalone only needs the policy set service.
        this.apiConfigurationCache = (hazelcastManager != null) ?
                new DistributedApiConfigurationCache(apiService, policySetDeploymentService, contractSnapshots, hazelcastManager) :
                new StandaloneApiConfigurationCache(policySetDeploymentService);

        // Redeploys cached configuration while the platform is unreachable; initialiseRestClient
        // removes it from the API service once the client connects.
        this.offlineModeDeploymentListener = new OfflineModeApiDeploymentListener(apiConfigurationCache, policySetDeploymentService);

        this.apiTrackingService = new DefaultApiTrackingService(apiService, policySetDeploymentService, apiConfigurationCache, contractSnapshots, contractService, configuration.onApiDeletedConfiguration());
        // Listens to both policy deployments and API deployments, so it is added to both services.
        HdpApisHealthCheckListener hdpApisHealthCheckListener = new HdpApisHealthCheckListener(apiService);
        policySetDeploymentService.addPolicyDeploymentListener(hdpApisHealthCheckListener);
        apiService.addDeploymentListener(hdpApisHealthCheckListener);

        // The cast requires the API service to also be a runtime DeploymentListener, which holds
        // for the DefaultApiService created in initialiseCoreExtension.
        this.deploymentService.addDeploymentListener((DeploymentListener) apiService);
        this.apiService.addDeploymentListener(policySetDeploymentService);
        this.apiService.addDeploymentListener(offlineModeDeploymentListener);

        // Initialised only after every listener above is registered, so events raised during
        // initialisation reach the full chain.
        offlinePolicyWatcher.initialise();
        apiConfigurationCache.initialise(apiTrackingService);

        // Created last; ExtensionInitialisation reads this field when attaching per-application
        // health checks.
        this.healthCheck = new DefaultHealthCheck(apiService);
    }

    public void startCoreExtension() {
        deploymentService.addStartupListener(this);
        // A watcher start failure is only logged, so the gate keeper below is still registered.
        try {
            offlinePolicyWatcher.start();
        } catch (Exception e) {
            LOGGER.error("An unexpected exception was raised when loading in Gateway Pollers Core Extension. {}", ExceptionDescriptor.errorMessage(e));
        }
        // The supplier yields a gate keeper only when configuration enables one; when present it
        // listens to both policy and API deployments.
        new GateKeeperSupplier(configuration.gateKeeper(), apiService).get().ifPresent(gateKeeper -> {
            policySetDeploymentService.addPolicyDeploymentListener(gateKeeper);
            apiService.addDeploymentListener(gateKeeper);
        });
    }

    @Override
    public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
        // Logging is bound to the artifact's own context class loader before switching to the
        // container class loader for the registrations.
        LoggingClassLoaderSelector.initialise(Thread.currentThread().getContextClassLoader());
        ClassUtils.withContextClassLoader(containerClassLoader.getClassLoader(), () -> {
            // When the extension is not loaded, the artifact gets none of these services,
            // including no health check holder.
            if (extensionLoaded()) {
                customizationService.registerCustomServiceImpl("api-deployment-initialization", new ExtensionInitialisation(this));
                if (onlineMode()) {
                    // The clients repository is only offered in online mode, since it relies on
                    // the platform client.
                    customizationService.registerCustomServiceImpl("clients-repository", new CoreServicesClientsRepository(clientProvider.getClient()));
                }
                // Empty maps registered as named per-artifact services.
                customizationService.registerCustomServiceImpl("hdp-apis-healthcheck", new HashMap<>());
                customizationService.registerCustomServiceImpl("api-analytics-demo", new ConcurrentHashMap<>());

                LOGGER.debug("HealthCheckValidatorHolder registered for application " + artifactName);
                customizationService.registerCustomServiceImpl(AGW_HEALTHCHECK_HOLDER, new HealthCheckValidatorHolder(artifactName));
            }
        });
    }

    @Override
    public void start() {}

    @Override
    public void stop() throws MuleException {
        // Secrets are cleared before the client shuts down so they do not remain in configuration
        // after stop.
        removeSecretsFromSystem();
        clientProvider.shutdown();
        // The watcher exists only if the lazy wiring ran, hence the null check.
        if (offlinePolicyWatcher != null) {
            offlinePolicyWatcher.stop();
        }
    }

    @Override
    public void dispose() {
        // The manager exists only after a successful initialiseRestClient, and the watcher only
        // after wiring, so both may still be null here.
        if (platformInteractionManager != null) {
            platformInteractionManager.dispose();
        }
        if (offlinePolicyWatcher != null) {
            offlinePolicyWatcher.dispose();
        }
        LoggingClassLoaderSelector.dispose();
    }

    @Override
    public void onNotification() {
        LOGGER.info("We have become the primary cluster node. Starting API Manager runnables");
        if (restClient.isConnected()) {
            platformInteractionManager.primaryNode();
        }
    }

    @Override
    public void onAfterStartup() {
        // The elapsed time is only computed when debug logging would print it.
        if (LOGGER.isDebugEnabled()) {
            final long elapsedTime = System.currentTimeMillis() - startTime;
            LOGGER.debug("-= All applications started (took " + elapsedTime + "ms)");
        }
    }

    @MuleCoreExtensionDependency
    public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension) {
        this.clusterCoreExtension = clusterCoreExtension;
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

    /**
     * Does nothing when configureClient returns false, leaving restClientInitialized false so
     * finishLazyInitialization retries later. The manager is told whether this node should poll,
     * which is true for standalone runtimes and for the primary polling instance of a cluster.
     */
    void initialiseRestClient() {
        if (clientProvider.configureClient(configuration)) {
            platformInteractionManager = new PlatformInteractionManager(apiService, apiTrackingService, restClient, backoffConfigurationSupplier, isStandaloneOrPrimaryNode());

            clientProvider.addConnectionListener(platformInteractionManager);
            // Once connected to the platform, the offline mode listener is no longer needed
            clientProvider.addConnectionListener(() -> { apiService.removeDeploymentListener(offlineModeDeploymentListener); } );

            clientProvider.connectClient();
            restClientInitialized = true;
        }
    }

    private boolean isStandaloneOrPrimaryNode() {
        // Same cast as in finishCoreExtensionInitialization; a null manager counts as standalone.
        HazelcastClusterCoreExtension hazelcastClusterCoreExtension = (HazelcastClusterCoreExtension) this.clusterCoreExtension;
        HazelcastClusterManager hazelcastManager = hazelcastClusterCoreExtension.getHazelcastManager();
        return (hazelcastManager == null) || hazelcastManager.isPrimaryPollingInstance();
    }

    private void removeSecretsFromSystem() {
        // Both secrets are cleared from the shared configuration object, so anything reading it
        // after stop sees no client secret or encryption key.
        configuration.platformClient().clearClientSecret();
        configuration.securityConfiguration().clearEncryptionKey();
    }

    private RunnableRetrier<String> platformConnectionRetrier() {
        // The name identifies this retrier; its backoff settings come from configuration.
        return new BackoffRunnableRetrierFactory().platformConnectionRetrier("agw-api-platform-connection-retry", configuration);
    }

    private RunnableRetrier<ApiKey> policySetRetrier() {
        return new BackoffRunnableRetrierFactory().policySetDeploymentServiceRetrier("agw-policy-set-deployment", configuration);
    }

    private PolicyFactory getPolicyFactory() {
        // With encryption enabled, the factory also encrypts policy configuration, either fully or
        // only sensitive values depending on the security configuration flag.
        return configuration.securityConfiguration().isEncryptionEnabled() ?
                new EncryptedPolicyFactory(new HandlebarsPolicyTemplateResolver(), new FileSystemPolicyTemplateProvider(restClient),
                        new DefaultPolicyConfigurationEncrypter(RuntimeEncrypterFactory.createDefaultRuntimeEncrypter(), configuration.securityConfiguration().isSensitiveOnlyEncryption())) :
                new DefaultPolicyFactory(new HandlebarsPolicyTemplateResolver(), new FileSystemPolicyTemplateProvider(restClient));
    }


    /**
     * Inner class so it can use the outer extension's container class loader, API discovery and
     * health check; one instance is registered per artifact and relies on the registry being
     * injected before initialise runs.
     */
    class ExtensionInitialisation implements Initialisable {

        private ApiDeploymentCoreExtension apiDeploymentCoreExtension;

        @Inject
        private Registry registry;

        public ExtensionInitialisation(ApiDeploymentCoreExtension apiDeploymentCoreExtension) {
            this.apiDeploymentCoreExtension = apiDeploymentCoreExtension;
        }

        @Override
        public void initialise() {
            ClassUtils.withContextClassLoader(containerClassLoader.getClassLoader(), () -> {
                // An offline runtime whose application declares one API key still gets the wiring,
                // only without the platform client; an online runtime wires even for applications
                // with no keys.
                if (onlineMode() || !apiDiscovery.apiKeys(registry).isEmpty()) {
                    apiDeploymentCoreExtension.finishLazyInitialization();
                }
                // This condition implies the one above held, so the wiring has run and healthCheck
                // is set; applications without API keys keep a holder with no validator.
                if (!apiDiscovery.apiKeys(registry).isEmpty()) {
                    registry.<HealthCheckValidatorHolder>lookupByName(AGW_HEALTHCHECK_HOLDER).ifPresent(h -> h.set(healthCheck));
                }
            });
        }
    }

    /**
     * Registered before the health check exists; until set runs it reports ready, so artifacts
     * without API keys never hold back readiness.
     */
    private static class HealthCheckValidatorHolder implements HealthCheckValidator {
        private String artifactName;
        private HealthCheckValidator validator;

        public HealthCheckValidatorHolder(String artifactName) {
            this.artifactName = artifactName;
        }

        void set(HealthCheck healthCheck) {
            LOGGER.debug("HealthCheckValidatorHolder initialized for application "+artifactName);
            validator = healthCheck.getValidator(artifactName);
        }

        @Override
        public ReadyStatus ready() {
            // With no validator, an always-ready status is returned.
            if (validator != null)
                return validator.ready();
            else
                return () -> true;
        }
    }
}
