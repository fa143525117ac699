package com.garletia.mule.runtime.gw.deployment.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.agent.HealthCheck;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.ApiDiscovery;
import com.garletia.mule.runtime.gw.config.HighDensityProxyConfiguration;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.deployment.notification.ApiNotificationManager;
import com.garletia.mule.runtime.gw.hdp.ApiRegistryWatcher;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.lifecyle.DefaultHealthCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;

/**
 * Default implementation for the {@link ApiService} that emits notifications about api changes and provide access to
 * information of the deployed APIs
 */
public class DefaultApiService implements ApiService, DeploymentListener {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(ApiService.class);

  private final ApiDiscovery apiDiscovery;
  private final DeploymentService deploymentService;
  private final ApiNotificationManager apiNotificationManager;
  /**
   * Keys are weakly held, so an entry can vanish once nothing else references its ApiKey. Compound
   * check-then-act sequences lock on this map so they stay atomic with its own synchronized
   * methods.
   */
  private final Map<ApiKey, Api> apis = Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * A watcher is added for every successful high density proxy deployment. Undeployment stops and
   * removes every watcher whose artifact name matches.
   */
  private final List<ApiRegistryWatcher> apiRegistryWatchers = new ArrayList<>();
  private final HealthCheck healthCheck;
  private final HighDensityProxyConfiguration hdpConfiguration = new HighDensityProxyConfiguration();

  public DefaultApiService(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
    this.apiDiscovery = new ApiDiscovery();
    this.apiNotificationManager = new ApiNotificationManager();
    healthCheck = new DefaultHealthCheck(this);
  }

  @Override
  public void onArtifactInitialised(String artifactName, Registry registry) {
    Application application = deploymentService.findApplication(artifactName);
    // The first artifact to register an ApiKey owns it. Later apps declaring the same key are only
    // logged, so their flows never get an Api entry.
    apiDiscovery.autoDiscoveryMetadatas(registry).forEach(apiMetadata -> {
      ApiKey apiKey = apiMetadata.getApiKey();
      // The containsKey, put and notify steps run under the map lock so that two apps initialising
      // at once cannot both claim one key.
      synchronized (apis) {
        if (!apis.containsKey(apiKey)) {
          LOGGER.debug("New API deployment {}, on app {}", apiKey, artifactName);
          ApiImplementation implementation = new ApiImplementation(apiKey, application, apiMetadata.getFlow());
          Api api = new Api(apiKey, implementation);
          apis.put(implementation.getApiKey(), api);
          apiNotificationManager.notifyApiDeploymentStart(api);
        } else {
          LOGGER.warn("API {} is already deployed on app {}. This API deployment won't be tracked.", apiMetadata, apis.get(apiKey)
              .getImplementation().getArtifactName());
        }
      }
    });
  }

  @Override
  public void onDeploymentSuccess(String artifactName) {
    // Start notifications were sent at initialisation, and this sends the matching success
    // notifications. The watcher is only started after that.
    findApiByArtifactName(artifactName).forEach(apiNotificationManager::notifyApiDeploymentSuccess);

    // This assumes the application is still known to the deployment service. If findApplication
    // returned null here, the call would throw before any watcher was created.
    if (isHighDensityProxy(deploymentService.findApplication(artifactName).getRegistry())) {
      ApiRegistryWatcher apiRegistryWatcher = new ApiRegistryWatcher(this, artifactName);
      apiRegistryWatchers.add(apiRegistryWatcher);
      try {
        apiRegistryWatcher.initialise();
        apiRegistryWatcher.start();
      } catch (Exception e) {
        // A failure to start the watcher is logged but not rethrown, so the deployment still
        // counts as successful. The watcher stays in the list.
        LOGGER.error(String.format("Error starting High Density Proxy registry monitor for artifact %s", artifactName), e);
      }
    }
  }

  @Override
  public boolean isHighDensityProxy(Registry registry) {
    if (registry != null) {
      Optional<ConfigurationProperties> configurationProperties = registry.lookupByType(ConfigurationProperties.class);
      if (configurationProperties != null && configurationProperties.isPresent()) {
        final Optional<Boolean> hdp =
            configurationProperties.get().resolveBooleanProperty(hdpConfiguration.getHdpApplicationProperty());
        // A missing property, or a registry without ConfigurationProperties, counts as not high
        // density.
        return hdp.orElse(false);
      }
    }
    return false;
  }

  @Override
  public void onDeploymentFailure(String artifactName, Throwable cause) {
    synchronized (apis) {
      // Failed deployments are dropped without an undeployment notification or dispose, unlike the
      // undeploy path.
      findApiByArtifactName(artifactName).forEach(api -> apis.remove(api.getKey()));
    }
  }

  @Override
  public void onUndeploymentStart(String artifactName) {
    synchronized (apis) {
      List<Api> undeployedApis = findApiByArtifactName(artifactName);
      undeployedApis.forEach(api -> {
        LOGGER.debug("API {} un-deployment started", api);
        apiNotificationManager.notifyApiUndeploymentStart(api.getImplementation());
        api.dispose();
        apis.remove(api.getKey());
      });

      // The watchers are stopped and removed after their APIs are removed, while the same lock is held.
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
        // The Api is not disposed here, which differs from undeployment.
        apis.remove(api.getKey());
      });
    }
  }

  /**
   * Checks if there's any API deployed with that ApiKey
   *
   * @param apiKey key of the {@link Api} to check
   * @return true if the requested {@link Api} is currently deployed, false otherwise
   */
  @Override
  public boolean isDeployed(ApiKey apiKey) {
    return apis.containsKey(apiKey);
  }

  /**
   * Provides the implementation of a deployed {@link Api}
   *
   * @param apiKey {@link Api} for which the implementation will be returned
   * @return the {@link ApiImplementation} corresponding to the requested {@link Api}, when there is any, or an empty
   *         optional when is not found.
   */
  @Override
  public Optional<ApiImplementation> getImplementation(ApiKey apiKey) {
    synchronized (apis) {
      // The lookup runs under the lock so that an entry removed between containsKey and get cannot
      // cause a null dereference.
      return apis.containsKey(apiKey) ? Optional.ofNullable(apis.get(apiKey).getImplementation()) : Optional.empty();
    }
  }

  @Override
  public Optional<Api> get(ApiKey apiKey) {
    return Optional.ofNullable(apis.get(apiKey));
  }

  /**
   * Return the Api that is the Execution location of the {@link Flow}
   *
   * @param flow the flow that should be found
   * @return the Api
   */
  @Override
  public Optional<Api> find(Flow flow) {
    // This iterates the synchronized map's values while holding its lock.
    synchronized (apis) {
      return apis.values().stream().filter(internalApi -> flow.equals(internalApi.getImplementation().getFlow())).findFirst();
    }
  }

  @Override
  public Optional<Api> findHdpApi(Flow flow, String service) {
    synchronized (apis) {
      return apis.values().stream()
          .filter(api -> flow.equals(api.getImplementation().getFlow()))
          .filter(api -> service.equals(api.getImplementation().getHdpService().orElse(null)))
          .findFirst();
    }
  }

  /**
   * Provides the list of all the deployed {@link Api}s
   *
   * @return the list of deployed {@link Api}s
   */
  @Override
  public List<Api> getApis() {
    // A snapshot copy is returned, so callers can iterate it while the map changes.
    return new ArrayList<>(apis.values());
  }

  /**
   * Add a listener to the API deployment notifications
   *
   * @param apiDeploymentListener The {@link ApiDeploymentListener} which will receive the notification
   */
  @Override
  public void addDeploymentListener(ApiDeploymentListener apiDeploymentListener) {
    apiNotificationManager.addApiDeploymentListener(apiDeploymentListener);
  }

  /**
   * Remove the {@link ApiDeploymentListener} from the notification system
   *
   * @param apiDeploymentListener The {@link ApiDeploymentListener} to remove
   */
  @Override
  public void removeDeploymentListener(ApiDeploymentListener apiDeploymentListener) {
    apiNotificationManager.removeApiDeploymentListener(apiDeploymentListener);
  }

  @Override
  public void updateHdpApis(ApiRegistry apiRegistry) {
    String appName = apiRegistry.getApplicationName();
    Application application = deploymentService.findApplication(appName);
    synchronized (apis) {
      // This reconciles against the registry in two passes. First, APIs of this app that are
      // missing from the registry are undeployed. Then, records whose keys are not yet tracked are
      // deployed.
      findApiByArtifactName(appName).stream()
          .filter(api -> !apiRegistry.containsApi(api))
          .forEach(api -> {
            LOGGER.debug("Removing API deployment {}({}), on high density proxy {}", api.getKey().id(),
                api.getImplementation().getHdpService().orElse("<null>"), appName);
            apiNotificationManager.notifyApiUndeploymentStart(api.getImplementation());
            api.dispose();
            apis.remove(api.getKey());
          });

      apiRegistry.getApiRecords().forEach(t -> {
        if (!apis.containsKey(t.getApiKey())) {
          LOGGER.debug("New API deployment {}, on high density proxy {}", t, appName);
          ApiImplementation implementation =
              new ApiImplementation(t.getApiKey(), application, getHdpFlow(application), t.getServiceName());
          Api api = new Api(t.getApiKey(), implementation);
          apis.put(implementation.getApiKey(), api);

          application.getRegistry().lookupByName("hdp-apis-healthcheck")
              .ifPresent(apisHealthCheck -> ((Map) apisHealthCheck).put(String.format("hdp-hc-%s-%s", appName, api.getImplementation().getApiKey().id().toString()), healthCheck.getApiValidator(api.getImplementation().getApiKey().id())));

          // HDP APIs skip the deployment-start notification and go straight to success.
          apiNotificationManager.notifyApiDeploymentSuccess(api);
        } else {
          // A key that this same app already owns is silently left alone. Only a key owned by a
          // different app is logged.
          if (!appName.equals(apis.get(t.getApiKey()).getImplementation().getArtifactName())) {
            LOGGER.error("API {} is already deployed on app {}. This API deployment won't be tracked.", t.getApiKey(),
                apis.get(t.getApiKey()).getImplementation().getArtifactName());
          }
        }
      });
    }
  }

  private Flow getHdpFlow(Application application) {
    Optional<Flow> hdpFlow = application.getRegistry().lookupByType(Flow.class);
    // This throws if the HDP app defines no flow, which aborts the whole update while the lock is
    // held.
    return hdpFlow.orElseThrow(() -> new RuntimeException("HDP application has no flows"));
  }

  public Optional<ApiContracts> getContracts(ApiKey key) {
    return get(key).map(Api::getContracts);
  }

  private List<Api> findApiByArtifactName(String artifactName) {
    // This works on a copy from getApis, so callers may remove entries from the map while
    // iterating the result.
    return getApis().stream().filter(api -> artifactName.equals(api.getImplementation().getArtifactName()))
        .collect(Collectors.toList());
  }
}
