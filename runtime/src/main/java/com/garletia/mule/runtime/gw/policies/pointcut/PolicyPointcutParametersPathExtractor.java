/*
 * Strategy for taking a path string out of pointcut parameters.
 */
package com.garletia.mule.runtime.gw.policies.pointcut;

import org.mule.runtime.policy.api.PolicyPointcutParameters;

public interface PolicyPointcutParametersPathExtractor {

  String getPath(PolicyPointcutParameters parameters);

}
