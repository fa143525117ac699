package com.garletia.mule.runtime.gw.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PolicyConfiguration implements Serializable {

  private static final long serialVersionUID = 216435925684382101L;
  public static final String PROPERTY_ENCRYPTED = "encrypted";

  private String configurationVersion;
  private Map<String, Object> configurationData;

  public PolicyConfiguration(Map<String, Object> configurationData) {
    this(configurationData, null);
  }

  public PolicyConfiguration(Map<String, Object> configurationData, String configurationVersion) {
    // A null map becomes an empty mutable map, so setEncrypted can always store its flag.
    this.configurationData = Optional.ofNullable(configurationData).orElseGet(HashMap::new);
    this.configurationVersion = configurationVersion;
  }

  /**
   * Returns the version of the current configuration data. In case that the version of the configuration has not been set it
   * will compute the version based on the hashcode of the policy configuration
   * @return the version of the current configuration
   */
  public String getConfigurationVersion() {
    // Without an explicit version, the map's hash code in decimal is used, for example "-1234"; it
    // changes whenever the data changes.
    return Optional.ofNullable(configurationVersion).orElseGet(() -> String.valueOf(configurationData.hashCode()));
  }

  public Map<String, Object> getConfiguration() {
    return configurationData;
  }

  public void setEncrypted(boolean encrypted) {
    configurationData.put(PROPERTY_ENCRYPTED, encrypted);
  }

  public boolean isEncrypted() {
    // Accepts a Boolean or a string; anything other than "true" (case-insensitive) counts as
    // false, as does a missing key.
    final Object encrypted = configurationData.getOrDefault(PROPERTY_ENCRYPTED, false);
    return Boolean.valueOf(encrypted.toString());
  }
}
