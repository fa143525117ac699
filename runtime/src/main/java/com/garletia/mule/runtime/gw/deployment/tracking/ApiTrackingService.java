/*
 * Receives the results of API tracking and contract polling, and reports which APIs are tracked,
 * which failed tracking and which need contracts.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.ShardContractsUpdate;

import java.util.List;

public interface ApiTrackingService {

  void apiTracked(ApiKey apiKey, TrackingInfo trackingInfo, PolicySet policySet, List<Sla> slas);

  void apiUntracked(ApiKey apiKey);

  void apiTrackingFailed(ApiKey apiKey);

  List<Api> getTrackedApis();

  List<Api> getFailedTrackingApis();

  List<Api> getTrackedApisRequiringContracts();

  /**
   * There are two polling overloads: one takes a flat contract list with its entity tag, the other
   * a sharded update that carries its own manifest tag.
   */
  void clientsPolling(ApiKey apiKey, List<LightweightContract> contracts, String manifestEtag);

  void clientsPolling(ApiKey apiKey, ShardContractsUpdate shardContractsUpdate);
}
