package com.garletia.mule.runtime.gw.api.config;

import java.util.Optional;

/**
 * The gateway's features.
 */
public enum ApiGatewayFeature implements Feature {

  /**
   * Policy parametrization ids in the current format instead of the legacy one.
   */
  KEEP_DEFAULT_POLICY_FORMAT("anypoint.platform.keep.default.policy.format", "4.5.0");

  private final String systemPropertyName;
  private final String enabledByDefaultSince;

  ApiGatewayFeature(String systemPropertyName, String enabledByDefaultSince) {
    this.systemPropertyName = systemPropertyName;
    this.enabledByDefaultSince = enabledByDefaultSince;
  }

  /**
   * A feature given a null property name reports an empty Optional and has no property override.
   */
  @Override
  public Optional<String> getOverridingSystemPropertyName() {
    return Optional.ofNullable(systemPropertyName);
  }

  @Override
  public String getEnabledByDefaultSince() {
    // A version string such as "4.5.0".
    return enabledByDefaultSince;
  }
}
