package com.garletia.mule.runtime.gw.api.config;

import java.util.Optional;

/**
 * A behaviour switched on by default from a policy Mule version on, or earlier by a system property.
 */
public interface Feature {

  /**
   * Empty means no system property can switch the feature on early.
   */
  Optional<String> getOverridingSystemPropertyName();

  String getEnabledByDefaultSince();
}
