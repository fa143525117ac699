package com.garletia.mule.runtime.gw.deployment.api;

import com.garletia.mule.runtime.gw.api.ApiContractsSupplier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ApiContractsPrefetch;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Gives access to the deployed APIs and their contracts.
 */
public interface ApiService extends ApiContractsSupplier, ApiContractsPrefetch {

  /**
   * True if an API with this key is currently deployed.
   */
  public boolean isDeployed(ApiKey apiKey);

  /**
   * Get an {@link ApiImplementation} by its key
   * @param apiId
   */
  Optional<ApiImplementation> getImplementation(ApiKey apiId);

  /**
   * Get an {@link Api} by its key
   * @param apiId
   */
  Optional<Api> get(ApiKey apiId);

  /**
   * Returns an {@link Api} if it exists
   * @param contextPath
   * @param version
   */
  Optional<Api> find(String contextPath, String version);

  /**
   * Returns an {@link Api} if it exists
   * @param contextPath
   * @param version
   * @param assetId
   */
  Optional<Api> find(String contextPath, String version, Supplier<String> assetId);


  /**
   * Returns every API currently known to this service.
   */
  List<Api> getApis();

  /**
   * Registers a listener notified of API deployment events.
   */
  void addDeploymentListener(ApiDeploymentListener l);

  /**
   * Registers a listener notified of API contract changes.
   */
  void addApiContractsListener(ApiContractsListener l);

  void removeDeploymentListener(ApiDeploymentListener l);

  /**
   * Replaces the known HDP APIs with those in the given registry.
   */
  void updateHdpApis(ApiRegistry registry);
}
