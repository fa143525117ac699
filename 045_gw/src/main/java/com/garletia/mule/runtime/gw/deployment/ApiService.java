/*
 * Contract for the service that tracks APIs deployed in the runtime: lookups by key or flow, the
 * full list, add and remove of deployment listeners, and updates for the HDP registry and
 * analytics context. It also supplies API contracts through its parent interface, which is how the
 * core extension hands it to the contract service.
 */
package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.api.ApiContractsSupplier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.core.api.construct.Flow;

public interface ApiService extends ApiContractsSupplier {
    boolean isDeployed(ApiKey apiKey);

    Optional<ApiImplementation> getImplementation(ApiKey apiKey);

    Optional<Api> get(ApiKey apiKey);

    Optional<Api> find(Flow flow);

    List<Api> getApis();

    void addDeploymentListener(ApiDeploymentListener apiDeploymentListener);

    void removeDeploymentListener(ApiDeploymentListener apiDeploymentListener);

    void updateHdpApis(ApiRegistry apiRegistry);

    void updateAnalyticsApiContext(Api currentApi, TrackingInfo description);
}
