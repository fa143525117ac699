/*
 * Builds the keep-alive payload sent for one API by combining three independently gathered parts.
 * The gatekeeper part reads the API's blocking status, the policies part reads the deployment
 * tracker, and the contracts part reads the API tracking service. `create` is the only entry
 * point; each helper reads shared collaborators given at construction and keeps no state between
 * calls.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.client.dto.keepalive.GateKeeperStatusDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.PolicyStatusDto;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class KeepAlivePayloadFactory {

  /**
   * Shared status reported whenever gatekeeper is turned off in configuration: not blocked, with
   * the name "DISABLED".
   */
  private static final GateKeeperStatusDto DISABLED = new GateKeeperStatusDto(false, "DISABLED");

  private final PolicyDeploymentTracker policyDeploymentTracker;
  private final ApiTrackingService apiTrackingService;
  private final GateKeeperConfiguration gateKeeperConfiguration;

  public KeepAlivePayloadFactory(ApiTrackingService apiTrackingService, PolicyDeploymentTracker policyDeploymentTracker,
                                 GateKeeperConfiguration gateKeeperConfiguration) {
    this.policyDeploymentTracker = policyDeploymentTracker;
    this.apiTrackingService = apiTrackingService;
    this.gateKeeperConfiguration = gateKeeperConfiguration;
  }

  public KeepAliveDto create(Api api) throws IOException {
    // Each part is computed afresh on every call, so the payload reflects the tracker and API
    // state at the moment it is built.
    return new KeepAliveDto(gatekeeper(api), policies(api), contracts(api));
  }

  private GateKeeperStatusDto gatekeeper(Api api) {
    // When gatekeeper is enabled, the reported name is the enum name of the implementation's
    // current status, paired with its blocked flag.
    if (gateKeeperConfiguration.isEnabled()) {
      GatekeeperStatus status = api.getImplementation().gatekeeperStatus().status();
      return new GateKeeperStatusDto(status.isBlocked(), status.name());
    }
    return DISABLED;
  }

  /**
   * Produces one entry per tracked policy of this API, in tracker order; an API with no tracked
   * policies yields an empty list.
   */
  private List<PolicyStatusDto> policies(Api api) {
    final List<PolicyStatusDto> policies = new LinkedList<>();

    for (final PolicyDeploymentStatus policy : policyDeploymentTracker.policyStatuses(api.getKey())) {
      // Id, online flag, target version and deployment status all come from the latest requested
      // policy status, not from the one actually applied.
      final PolicyDefinition definition = policy.getLatestPolicyStatus().getPolicyDefinition();
      final String id = definition.getId();
      final boolean online = definition.isOnline();
      final String targetVersion = definition.getVersion();
      final String deploymentStatus = policy.getLatestPolicyStatus().deploymentStatus().name();
      // The current version comes from the applied status; it is null when nothing has been
      // applied yet, e.g. a policy still deploying for the first time.
      final String currentVersion = policy.getAppliedPolicyStatus()
          .map(appliedStatus -> appliedStatus.getPolicyDefinition().getVersion())
          .orElse(null);

      policies.add(new PolicyStatusDto(id, online, targetVersion, currentVersion, deploymentStatus));
    }

    return policies;
  }

  /**
   * Returns null when the API does not need contracts, so that field is absent. When it does need
   * them, a missing entity tag becomes the empty string, which keeps "needs contracts but has no
   * tag" distinguishable from "does not need contracts".
   */
  private String contracts(Api api) {
    String contractsTag = null;
    if (apiTrackingService.getTrackedApisRequiringContracts().contains(api)) {
      contractsTag = api.getTrackingInfo().getContractsEntityTag();
      contractsTag = contractsTag == null ? "" : contractsTag;
    }

    return contractsTag;
  }
}
