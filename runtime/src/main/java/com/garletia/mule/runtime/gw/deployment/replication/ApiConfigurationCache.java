/*
 * Cache of per-API policy sets and SLAs; `initialise` takes the tracking service that the
 * implementation needs before serving updates.
 */
package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.PolicySet;

import java.util.List;
import java.util.Optional;

public interface ApiConfigurationCache {

  void set(ApiKey apiKey, PolicySet policySet, List<Sla> slas);

  void remove(ApiKey key);

  Optional<PolicySet> getPolicies(ApiKey apiKey);

  void initialise(ApiTrackingService apiTrackingService);
}
