package com.garletia.mule.runtime.gw.policies.pointcut;

import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.policy.api.PolicyPointcutParameters;

/**
 * Gives the request path without the listener's base path, for implementations that ignore the base path at resource
 * level.
 */
public class MaskedPathExtractor implements PolicyPointcutParametersPathExtractor {

  @Override
  public String getPath(PolicyPointcutParameters parameters) {
    // Only HTTP pointcut parameters work here; any other kind throws ClassCastException.
    return ((HttpPolicyPointcutParameters) parameters).getMaskedRequestPath();
  }
}
