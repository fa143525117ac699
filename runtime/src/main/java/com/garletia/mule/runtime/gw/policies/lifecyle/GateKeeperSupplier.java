package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.config.GateKeeperConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.policies.service.TransactionalPolicyDeploymentService;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * The gatekeeper the settings ask for: none when disabled, a strict one (platform policy sets only) or a flexible one
 * (any policy set). It blocks an API while one of its policies is edited and after a failed revert.
 */
public class GateKeeperSupplier implements Supplier<Optional<GateKeeper>> {

  private final GateKeeperConfiguration configuration;
  private final ApiService apiService;
  private final TransactionalPolicyDeploymentService policyDeployer;

  public GateKeeperSupplier(GateKeeperConfiguration configuration, ApiService apiService,
                            TransactionalPolicyDeploymentService policyDeployer) {
    this.configuration = configuration;
    this.apiService = apiService;
    this.policyDeployer = policyDeployer;
  }

  @Override
  public Optional<GateKeeper> get() {
    // When gatekeeping is disabled, no gatekeeper is made, whatever the strict setting says.
    if (!configuration.isEnabled()) {
      return Optional.empty();
    }
    // Each call builds a new gatekeeper. Both blocking flags are always true, so edits and failed
    // reverts block in either mode.
    return Optional.of(configuration.isStrict() ? new StrictGateKeeper(apiService, policyDeployer, true, true)
        : new FlexibleGateKeeper(apiService, policyDeployer, true, true));
  }
}
