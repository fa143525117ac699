/*
 * Contract for building readiness results: one per API from its gatekeeper status, one merging a
 * list of results, and one for a missing API.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle.healthcheck;

import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;

import java.util.List;

import org.mule.runtime.api.healthcheck.ReadyStatus;

public interface ReadyStatusFactory {

  ReadyStatus readyStatus(Long apiId, GatekeeperStatus gatekeeperStatus);

  ReadyStatus readyStatus(List<ReadyStatus> statusList);

  ReadyStatus missingApi(Long apiId);
}
