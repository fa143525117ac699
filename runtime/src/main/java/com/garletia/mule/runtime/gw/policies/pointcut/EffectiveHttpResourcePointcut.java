package com.garletia.mule.runtime.gw.policies.pointcut;

import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;

import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;

/**
 * A resource pointcut of a deployed policy: the path it matches is given by the implementation's path extractor (full
 * path, or path without the base path).
 */
public class EffectiveHttpResourcePointcut extends HttpResourcePointcut {

  private static final long serialVersionUID = 1L;

  private final String policyName;
  /**
   * Transient, so Java serialization does not carry the extractor and a deserialized copy holds
   * null here.
   */
  private final transient PolicyPointcutParametersPathExtractor pathExtractor;

  public EffectiveHttpResourcePointcut(String policyName, String path, String method,
                                       PolicyPointcutParametersPathExtractor pathExtractor) {
    super(path, method);
    this.policyName = policyName;
    this.pathExtractor = pathExtractor;
  }

  @Override
  protected String requestPath(HttpPolicyPointcutParameters parameters) {
    // The extractor alone decides whether the base path counts; it is used without a null check,
    // so it must be set.
    return pathExtractor.getPath(parameters);
  }

  @Override
  public String toString() {
    return "EffectiveHttpResourcePointcut{policy=" + policyName + ", path=" + getPath() + ", method=" + getMethod() + "}";
  }
}
