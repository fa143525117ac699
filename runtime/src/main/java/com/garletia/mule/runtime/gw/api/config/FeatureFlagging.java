package com.garletia.mule.runtime.gw.api.config;

import org.mule.runtime.api.meta.MuleVersion;

/**
 * Tells whether a feature applies to a policy built for the given Mule version.
 */
public interface FeatureFlagging {

  /**
   * Takes any Feature, not only ApiGatewayFeature constants.
   */
  boolean isEnabled(Feature feature, MuleVersion policyMMVersion);
}
