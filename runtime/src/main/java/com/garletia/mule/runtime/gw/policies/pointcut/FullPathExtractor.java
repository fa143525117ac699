/*
 * Returns the request path from HTTP pointcut parameters; parameters of any other type make the
 * cast throw ClassCastException.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.policy.api.PolicyPointcutParameters;

/**
 * Obtain the full path of an HTTP request.
 */
public class FullPathExtractor implements PolicyPointcutParametersPathExtractor {

  @Override
  public String getPath(PolicyPointcutParameters parameters) {
    return ((HttpPolicyPointcutParameters) parameters).getPath();
  }

}
