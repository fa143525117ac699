/*
 * Matches a policy to an API by comparing the name of the executing flow with a fixed flow name.
 * That name is the path of the first part of the component location, taken from the source
 * parameters when present and otherwise from the parameters themselves.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import com.google.common.base.Preconditions;

import org.mule.runtime.policy.api.PolicyPointcut;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pointcut based on API criteria.
 */
public class ApiPointcutAdapter implements PolicyPointcut {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiPointcutAdapter.class);

  private final String flowName;

  private final String policyName;

  public ApiPointcutAdapter(String policyName, String flowName) {
    // Only the flow name is required; policyName is used only in trace logs.
    Preconditions.checkNotNull(flowName, "Flow name can not be null");
    this.policyName = policyName;
    this.flowName = flowName;
  }

  @Override
  public boolean matches(PolicyPointcutParameters policyPointcutParameters) {
    Preconditions.checkArgument(!policyPointcutParameters.getComponent().getLocation().getParts().isEmpty(),
        "Pointcuts parameter must have a component location");
    // Source parameters take precedence when present, but the precondition above checks the outer
    // parameters' location, not the source's.
    String flowInExecution = ((PolicyPointcutParameters) policyPointcutParameters.getSourceParameters()
        .orElse(policyPointcutParameters)).getComponent()
            .getLocation()
            .getParts()
            .get(0)
            .getPartPath();
    if (!flowName.equals(flowInExecution)) {
      LOGGER.trace("Executing flow {} does not match API's flow {} for policy {}", flowInExecution, flowName, policyName);
      return false;
    } else {
      LOGGER.trace("Executing flow matches API's flow {} for policy {}", flowName, policyName);
      return true;
    }
  }
}
