package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.service.TransactionalPolicyDeploymentService;

/**
 * Counts only policy sets that came from the platform toward unblocking: policies from the file system (offline or
 * stored) keep a monitored API blocked until the platform's set is applied.
 */
public class StrictGateKeeper extends BlockingGateKeeper {

  public StrictGateKeeper(ApiService apiService, TransactionalPolicyDeploymentService policyDeployer,
                          boolean blockFailedRevert, boolean blockEdit) {
    super(apiService, policyDeployer, blockFailedRevert, blockEdit);
  }

  @Override
  protected boolean validOrigin(PolicySet policySet) {
    // Offline and stored policy sets return false here, so they never unblock a monitored API.
    return policySet.isFromPlatform();
  }
}
