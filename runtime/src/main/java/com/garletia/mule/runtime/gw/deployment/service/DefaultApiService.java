/*
 * Keeps the runtime's registry of deployed APIs keyed by ApiKey, filled from Mule deployment
 * callbacks and from high density proxy (HDP) registries, and relays lifecycle events to listeners
 * through ApiNotificationManager. onArtifactInitialised registers each auto-discovered API of an
 * app, deployApi creates, stores, initialises and announces it, and onDeploymentSuccess later
 * announces success; undeployment, redeployment and failure take the app's entries out again. The
 * first app to claim a key keeps it and later claims are only logged. Compound read-then-change
 * steps hold deployLock, while reads work on the synchronized map or a snapshot copy of it.
 */
package com.garletia.mule.runtime.gw.deployment.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.ApiDiscovery;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.notification.ApiNotificationManager;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.contracts.ApiContractsFactory;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.lifecyle.DefaultHealthCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;

public class DefaultApiService implements ApiService, DeploymentListener {

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiService.class);

    private final ApiDiscovery apiDiscovery;
    private final DeploymentService deploymentService;
    private final ApiNotificationManager apiNotificationManager;
    private final HealthCheck healthCheck;
    /**
     * The synchronized map makes single calls atomic only; deployLock keeps check-then-put and
     * find-then-remove sequences from interleaving.
     */
    private final Object deployLock;
    /**
     * WeakHashMap drops an entry once its ApiKey is no longer strongly referenced elsewhere.
     */
    private Map<ApiKey, Api> apis = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Not synchronized; it is handed to ApiContractsFactory for each new Api and iterated by
     * contractsRequired and noContractsRequired.
     */
    private List<ApiContractsListener> apiContractsListeners = new LinkedList<>();

    public DefaultApiService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
        this.apiDiscovery = new ApiDiscovery();
        this.apiNotificationManager = new ApiNotificationManager();
        this.healthCheck = new DefaultHealthCheck(this);
        this.deployLock = new Object();
    }

    public void onArtifactInitialised(String artifactName, Registry registry) {
        // Looked up once per artifact and shared by every API discovered in it.
        final Application application = deploymentService.findApplication(artifactName);
        apiDiscovery.autoDiscoveryMetadatas(registry).forEach(apiMetadata ->
        {
            final ApiKey apiKey = apiMetadata.getApiKey();
            synchronized (deployLock) {
                // A key already owned, by this or another app, is left untouched and only a
                // warning is logged.
                if (!apis.containsKey(apiKey)) {
                    final ApiImplementation implementation = new ApiImplementation(apiKey, application,
                            apiMetadata.getFlow(), apiMetadata.isIgnoreBasePath());
                    deployApi(artifactName, apiKey, implementation);
                } else {
                    LOGGER.warn("API {} is already deployed on app {}. This API deployment won't be tracked.", apiMetadata.getApiKey(), apis.get(apiKey).getImplementation().getArtifactName());
                }
            }
        });
    }

    private Api deployApi(String artifactName, ApiKey apiKey, ApiImplementation implementation) {
        LOGGER.debug("New API deployment {}, on app {}", apiKey, artifactName);
        // Stored before initialise, so isDeployed and get already see the API while it
        // initialises; the start notice follows initialisation.
        final Api api = new Api(apiKey, implementation, ApiContractsFactory.create(apiKey, this.apiContractsListeners));
        apis.put(implementation.getApiKey(), api);
        api.initialise();
        apiNotificationManager.notifyApiDeploymentStart(api);
        return api;
    }

    @Override
    public void addApiContractsListener(ApiContractsListener apiContractsListener) {
        apiContractsListeners.add(apiContractsListener);
    }

    public void onDeploymentSuccess(String artifactName) {
        // Success is announced here, separately from the start notice sent in deployApi.
        findApiByArtifactName(artifactName).forEach(apiNotificationManager::notifyApiDeploymentSuccess);
    }

    public void onDeploymentFailure(String artifactName, Throwable cause) {
        // Locks deployLock so removal cannot interleave with deploy and undeploy work that holds
        // deployLock.
        synchronized (deployLock) {
            // Failed deployments are only removed, with no dispose call and no undeployment
            // notice.
            findApiByArtifactName(artifactName).forEach(api -> apis.remove(api.getKey()));
        }
    }

    public void onUndeploymentStart(String artifactName) {
        // The predicate accepts every API, so all of the app's APIs are undeployed.
        undeployApplicationApis(artifactName, api -> true);
    }

    /**
     * APIs rejected by the predicate stay deployed; each accepted one is announced, disposed, then
     * removed. Java monitors are reentrant, so updateHdpApis can call this while already holding
     * deployLock.
     */
    private void undeployApplicationApis(String artifactName, Predicate<Api> exceptSharedIstances) {
        synchronized (deployLock) {
            findApiByArtifactName(artifactName).stream().filter(exceptSharedIstances).forEach(api -> {
                LOGGER.debug("API {} un-deployment started", api);
                apiNotificationManager.notifyApiUndeploymentStart(api.getImplementation());
                api.dispose();
                apis.remove(api.getKey());
            });
        }
    }

    /**
     * Redeployment removes the entries without disposing them, freeing the keys for the next
     * registration of the app.
     */
    public void onRedeploymentStart(String artifactName) {
        synchronized (deployLock) {
            List<Api> redeployedApis = findApiByArtifactName(artifactName);
            redeployedApis.forEach(api -> {
                LOGGER.debug("API {} re-deployment started", api);
                apiNotificationManager.notifyApiRedeploymentStart(api.getImplementation());
                apis.remove(api.getKey());
            });
        }
    }

    @Override
    public boolean isDeployed(ApiKey apiKey) {
        // A single map call, so no lock is taken.
        return apis.containsKey(apiKey);
    }

    public Optional<ApiImplementation> getImplementation(ApiKey apiKey) {
        // Locking the synchronized map itself makes containsKey and get one atomic step against
        // other map calls.
        synchronized (apis) {
            return apis.containsKey(apiKey) ? Optional.ofNullable(apis.get(apiKey).getImplementation()) : Optional.empty();
        }
    }

    @Override
    public Optional<Api> get(ApiKey apiKey) {
        return Optional.ofNullable(apis.get(apiKey));
    }

    /**
     * Returns the first match in the snapshot; WeakHashMap order is unspecified, so with several
     * matches the one returned is not fixed.
     */
    public Optional<Api> find(String appName, String flowName) {
        return getApis()
                .stream()
                .filter(internalApi ->
                        flowName.equals(internalApi.getImplementation().getFlow().getName())
                                && appName.equals(internalApi.getImplementation().getArtifactName()))
                .findFirst();
    }

    public Optional<Api> find(String appName, String flowName, Supplier<String> serviceSupplier) {
        final Optional<Api> api = find(appName, flowName);
        // The supplier is evaluated only when the found API is offline; the search is then
        // narrowed to the HDP service it names.
        if (api.isPresent() && api.get().isOffline()) {
            return findHdpApi(appName, flowName, serviceSupplier.get());
        } else {
            return api;
        }
    }

    private Optional<Api> findHdpApi(String appName, String flowName, String service) {
        // Without a service name nothing can match, so the result is empty.
        if (service == null) {
            return Optional.empty();
        }
        return getApis().stream()
                .filter(api -> flowName.equals(api.getImplementation().getFlow().getName())
                        && appName.equals(api.getImplementation().getArtifactName())
                        && service.equals(api.getImplementation().getHdpService().orElse(null)))
                .findFirst();
    }

    @Override
    public List<Api> getApis() {
        // The copy is taken through the synchronized view, so callers can iterate it without
        // holding any lock.
        return new ArrayList<>(apis.values());
    }

    @Override
    public void addDeploymentListener(ApiDeploymentListener apiDeploymentListener) {
        apiNotificationManager.addApiDeploymentListener(apiDeploymentListener);
    }

    @Override
    public void removeDeploymentListener(ApiDeploymentListener apiDeploymentListener) {
        apiNotificationManager.removeApiDeploymentListener(apiDeploymentListener);
    }

    public void updateHdpApis(ApiRegistry apiRegistry) {
        final String appName = apiRegistry.getApplicationName();
        final Application application = deploymentService.findApplication(appName);
        synchronized (deployLock) {
            // Drops this app's APIs that are missing from the new registry unless they are
            // offline; an offline API survives even when absent.
            undeployApplicationApis(appName, api -> (!apiRegistry.containsApi(api) && !api.isOffline()));
            apiRegistry.getApiRecords().forEach(t -> {
                // Only unknown keys are deployed; a key already held by this app is left as is,
                // and one held by another app is logged as an error.
                if (!apis.containsKey(t.getApiKey())) {
                    LOGGER.debug("New API deployment {}, on high density proxy {}. API blocked", t, appName);
                    final ApiImplementation implementation = new ApiImplementation(t.getApiKey(), application,
                            getHdpFlow(application), t.getServiceName(), true);
                    Api api = deployApi(appName, t.getApiKey(), implementation);
                    // If the app registers a map named "hdp-apis-healthcheck", a validator is
                    // added under "hdp-hc-<app>-<id>", e.g. app "proxy" and id 42 give
                    // "hdp-hc-proxy-42".
                    application.getRegistry().lookupByName("hdp-apis-healthcheck").ifPresent(apisHealthCheck -> ((Map) apisHealthCheck).put(String.format("hdp-hc-%s-%s", appName, implementation.getApiKey().id().toString()), healthCheck.getApiValidator(implementation.getApiKey().id())));
                    // For apis from HDP we notify the start and success at the same time
                    apiNotificationManager.notifyApiDeploymentSuccess(api);
                } else if (!appName.equals(apis.get(t.getApiKey()).getImplementation().getArtifactName())) {
                    LOGGER.error("API {} is already deployed on app {}. This API deployment won't be tracked.", t.getApiKey(), apis.get(t.getApiKey()).getImplementation().getArtifactName());
                }
            });
        }
    }

    private Flow getHdpFlow(Application application) {
        final Optional<Flow> hdpFlow = application.getRegistry().lookupByType(Flow.class);
        // The app's first Flow serves every HDP API; with none the RuntimeException escapes
        // updateHdpApis after any undeployments already done.
        return hdpFlow.orElseThrow(() -> new RuntimeException("HDP application has no flows"));
    }

    public Optional<ApiContracts> getContracts(ApiKey key) {
        // Empty when the key is not registered.
        return get(key).map(Api::getContracts);
    }

    /**
     * For a registered key every contracts listener is told in turn; an unknown key does nothing.
     * Returns this for chaining, as does noContractsRequired.
     */
    @Override
    public DefaultApiService contractsRequired(ApiKey key) {
        get(key).ifPresent(api -> apiContractsListeners.forEach(listener -> listener.onContractsRequired(api)));
        return this;
    }

    @Override
    public DefaultApiService noContractsRequired(ApiKey key) {
        get(key).ifPresent(api -> apiContractsListeners.forEach(listener -> listener.onNoContractsRequired(api)));
        return this;
    }

    private List<Api> findApiByArtifactName(String artifactName) {
        // Filters a snapshot, so callers that remove the results hold deployLock to keep the list
        // current.
        return getApis().stream().filter(api -> artifactName.equals(api.getImplementation().getArtifactName())).collect(Collectors.toList());
    }
}
