/*
 * Keeps the registry of deployed APIs keyed by ApiKey, built from Mule deployment events and from
 * high density proxy registries. On artifact initialisation, auto-discovery metadata yields one
 * Api per new key and a deployment-start notification; on deployment success those APIs are
 * notified again. Artifacts whose name contains "service-mesh" also get an ApiRegistryWatcher that
 * is handed this service. Failure, redeployment and undeployment remove the artifact's APIs, and
 * undeployment also disposes them and stops the watchers. updateHdpApis reconciles the map with a
 * proxy's records and rewrites analytics maps found in the application registry.
 */
package com.garletia.mule.runtime.gw.deployment.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.api.ApiDiscovery;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.deployment.notification.ApiNotificationManager;
import com.garletia.mule.runtime.gw.hdp.ApiRegistryWatcher;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.lifecyle.DefaultHealthCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;

public class DefaultApiService implements ApiService, DeploymentListener {

    /**
     * Logs under the ApiService interface's name rather than this class's.
     */
    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiService.class);

    private final ApiDiscovery apiDiscovery;

    private final DeploymentService deploymentService;
    private final ApiNotificationManager apiNotificationManager;

    /**
     * Single calls are atomic through the synchronized wrapper, but iteration and check-then-act
     * sequences must hold the map's lock, as the methods below do. Being a WeakHashMap, an entry
     * can vanish once its key is no longer strongly reachable elsewhere.
     */
    private final Map<ApiKey, Api> apis = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One watcher per high density proxy artifact, stopped and dropped on undeployment.
     */
    private final List<ApiRegistryWatcher> apiRegistryWatchers = new ArrayList<>();

    private final HealthCheck healthCheck;

    public DefaultApiService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
        this.apiDiscovery = new ApiDiscovery();
        this.apiNotificationManager = new ApiNotificationManager();
        // Receives this service so updateHdpApis can register per-API validators from it.
        this.healthCheck = new DefaultHealthCheck(this);
    }

    @Override
    public void onArtifactInitialised(String artifactName, Registry registry) {
        Application application = deploymentService.findApplication(artifactName);
        apiDiscovery.autoDiscoveryMetadatas(registry).forEach(apiMetadata -> {
            final ApiKey apiKey = apiMetadata.getApiKey();
            synchronized (apis) {
                // First registration wins. If apps A and B both declare key K, K stays bound to
                // A's implementation and B's copy is only logged.
                if (!apis.containsKey(apiKey)) {
                    LOGGER.debug("New API deployment {}, on app {}", apiKey, artifactName);
                    ApiImplementation implementation = new ApiImplementation(apiKey, application, apiMetadata.getFlow());
                    Api api = new Api(apiKey, implementation);
                    apis.put(implementation.getApiKey(), api);
                    apiNotificationManager.notifyApiDeploymentStart(api);
                } else {
                    LOGGER.warn("API {} is already deployed on app {}. This API deployment won't be tracked.",
                            apiMetadata, apis.get(apiKey).getImplementation().getArtifactName());
                }
            }
        });
    }

    @Override
    public void onDeploymentSuccess(String artifactName) {
        // Covers every registered API whose implementation names this artifact, including those
        // added in onArtifactInitialised.
        findApiByArtifactName(artifactName).forEach(apiNotificationManager::notifyApiDeploymentSuccess);
        if (isHighDensityProxy(artifactName)) {
            final ApiRegistryWatcher apiRegistryWatcher = new ApiRegistryWatcher(this, artifactName);
            // Added before initialise so it is still stopped at undeployment even if starting it
            // fails.
            apiRegistryWatchers.add(apiRegistryWatcher);
            try {
                apiRegistryWatcher.initialise();
                apiRegistryWatcher.start();
            } catch (Exception e) {
                LOGGER.error(
                        String.format("Error starting High Density Proxy registry monitor for artifact %s", artifactName), e);
            }
        }
    }

    private boolean isHighDensityProxy(String artifactName) {
        // Detection is by name only: an artifact named "orders-service-mesh" counts as a proxy.
        return artifactName.contains("service-mesh");
    }

    @Override
    public void onDeploymentFailure(String artifactName, Throwable cause) {
        synchronized (apis) {
            findApiByArtifactName(artifactName).forEach(api -> {
                // Removed without notification or dispose, unlike undeployment.
                Api api1 = apis.remove(api.getKey());
            });
        }
    }

    @Override
    public void onUndeploymentStart(String artifactName) {
        synchronized (apis) {
            // findApiByArtifactName returns a copied list, so removing from apis inside this
            // forEach does not disturb the iteration.
            List<Api> undeployedApis = findApiByArtifactName(artifactName);
            undeployedApis.forEach(api -> {
                LOGGER.debug("API {} un-deployment started", api);
                apiNotificationManager.notifyApiUndeploymentStart(api.getImplementation());
                // Listeners are notified with the implementation before the API is disposed and
                // removed.
                api.dispose();
                apis.remove(api.getKey());
            });
            apiRegistryWatchers.removeIf(arw -> {
                if (arw.getArtifactName().equals(artifactName)) {
                    arw.stop();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onRedeploymentStart(String artifactName) {
        synchronized (apis) {
            List<Api> redeployedApis = findApiByArtifactName(artifactName);
            redeployedApis.forEach(api -> {
                LOGGER.debug("API {} re-deployment started", api);
                apiNotificationManager.notifyApiRedeploymentStart(api.getImplementation());
                // The entry is removed without dispose, so a later onArtifactInitialised for the
                // same keys passes the containsKey check and registers them again.
                apis.remove(api.getKey());
            });
        }
    }

    @Override
    public boolean isDeployed(ApiKey apiKey) {
        return apis.containsKey(apiKey);
    }

    @Override
    public Optional<ApiImplementation> getImplementation(ApiKey apiKey) {
        synchronized (apis) {
            // Holding the lock keeps containsKey and get as one step, so the entry cannot be
            // removed between them.
            return apis.containsKey(apiKey) ? Optional.ofNullable(apis.get(apiKey).getImplementation()) : Optional.empty();
        }
    }

    @Override
    public Optional<Api> get(ApiKey apiKey) {
        return Optional.ofNullable(apis.get(apiKey));
    }

    @Override
    public Optional<Api> find(Flow flow) {
        synchronized (apis) {
            // Iterating a synchronized map's values requires holding its lock; the result is the
            // first API whose implementation flow equals the given flow, or empty.
            return apis.values().stream()
                    .filter(internalApi -> flow.equals(internalApi.getImplementation().getFlow()))
                    .findFirst();
        }
    }

    @Override
    public List<Api> getApis() {
        // The copy is taken through the synchronized view, so callers can iterate it without
        // locking.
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

    @Override
    public void updateHdpApis(ApiRegistry apiRegistry) {
        String appName = apiRegistry.getApplicationName();
        Application application = deploymentService.findApplication(appName);

        synchronized (apis) {
            apiRegistry.getApiRecords().forEach(t -> {
                // Keys already held under this same app are left untouched; only new keys are
                // created here.
                if (!apis.containsKey(t.getApiKey())) {
                    LOGGER.debug("New API deployment {}, on high density proxy {}", t, appName);
                    // Proxy implementations share the proxy's Flow and carry the record's path;
                    // getHdpFlow throws when the application has none.
                    ApiImplementation implementation = new ApiImplementation(t.getApiKey(), application, getHdpFlow(application),
                            t.getPath(), true);
                    Api api = new Api(t.getApiKey(), implementation);
                    apis.put(implementation.getApiKey(), api);

                    // When the registry holds "hdp-apis-healthcheck", it is used as a raw Map and
                    // gets one validator per API. For app "sm" and API id 42 the key is
                    // "hdp-hc-sm-42".
                    application.getRegistry()
                            .lookupByName("hdp-apis-healthcheck")
                            .ifPresent((apisHealthCheck) -> {
                                // noinspection unchecked
                            ((Map) apisHealthCheck).put(String.format("hdp-hc-%s-%s",
                                        appName, api.getImplementation().getApiKey().id().toString()),
                                        healthCheck.getApiValidator(api.getImplementation().getApiKey().id()));
                            });

                    // Proxy APIs go straight to a success notification, with no deployment-start
                    // event.
                    apiNotificationManager.notifyApiDeploymentSuccess(api);
                } else if (!appName.equals(apis.get(t.getApiKey()).getImplementation().getArtifactName())) {
                    LOGGER.error("API {} is already deployed on app {}. This API deployment won't be tracked.",
                            t.getApiKey(), apis.get(t.getApiKey()).getImplementation().getArtifactName());
                }

            });

            // Reconciliation step: APIs of this proxy whose keys are absent from the new registry
            // are notified, disposed and removed.
            findApiByArtifactName(appName).stream()
                    .filter(api -> !apiRegistry.containsApiKey(api.getKey()))
                    .forEach(api -> {
                        LOGGER.debug("Removing API deployment {}, on high density proxy {}", api, appName);
                        apiNotificationManager.notifyApiUndeploymentStart(api.getImplementation());
                        api.dispose();
                        apis.remove(api.getKey());
                    });

            // Optional map from service path to the attribute map built by updateApiContext.
            Optional<Map<String, Map<String, String>>> apiAnalytics = application.getRegistry().lookupByName("api-analytics-demo");

            apiAnalytics.ifPresent((analytics) -> {
                Set<String> services = new HashSet<>();
                // Every registered API is written, not only this proxy's, and each contributes the
                // service key it used.
                apis.values().forEach(api -> {
                    String service = updateApiContext(api, analytics);
                    services.add(service);
                });

                // Drops service entries that no current API produced.
                analytics.keySet().retainAll(services);

                LOGGER.info("SM-Analytics map updated: \n" + analytics);
            });
        }

    }

    @Override
    public void updateAnalyticsApiContext(Api api, TrackingInfo trackingInfo) {
        Application application = deploymentService.findApplication(api.getImplementation().getArtifactName());

        Optional<Map<String, Map<String, String>>> apiAnalytics = application.getRegistry().lookupByName("api-analytics-demo");
        apiAnalytics.ifPresent((analytics) -> {
            updateApiContext(api, analytics);

            LOGGER.info("SM-Analytics map updated: \n" + analytics);
        });
    }

    private String updateApiContext(Api api, Map<String, Map<String, String>> analytics) {
        // Implementations without a path all share the ":not-possible" key, so each one overwrites
        // the previous entry.
        String service = api.getImplementation().getHdpPath().orElse(":not-possible");
        // The old value is ignored and the entry replaced wholesale. String.valueOf turns null
        // fields into "null", while organizationId is stored as returned.
        analytics.compute(service, (k, v) -> {
            Map<String, String> m = new HashMap<>();

            m.put("legacyApiId", String.valueOf(api.getTrackingInfo().getLegacyApiIdentifier()));
            m.put("apiVersionId", String.valueOf(api.getTrackingInfo().getId()));
            m.put("instanceName", String.valueOf(api.getTrackingInfo().getInstanceName()));
            m.put("assetName",  String.valueOf(api.getTrackingInfo().getExchangeAssetName()));
            m.put("version", String.valueOf(api.getTrackingInfo().getVersion()));
            m.put("organizationId", api.getTrackingInfo().getOrganizationId());

            return m;
        });
        return service;
    }

    private Flow getHdpFlow(Application application) {
        // Only the first Flow the registry returns is used, even if the proxy has several.
        Optional<Flow> hdpFlow = application.getRegistry().lookupByType(Flow.class);
        return hdpFlow.orElseThrow(() -> new RuntimeException("Application with no flows?!"));
    }

    public Optional<ApiContracts> getContracts(ApiKey key) {
        // Empty when the key is not registered.
        return get(key).map(Api::getContracts);
    }

    private List<Api> findApiByArtifactName(String artifactName) {
        // Works on the getApis snapshot, so callers may remove from apis while iterating the
        // result.
        return getApis().stream()
                    .filter(api -> artifactName.equals(api.getImplementation().getArtifactName()))
                    .collect(Collectors.toList());
    }
}
