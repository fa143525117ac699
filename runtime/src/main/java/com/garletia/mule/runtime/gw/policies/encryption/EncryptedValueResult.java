package com.garletia.mule.runtime.gw.policies.encryption;

import java.util.Collections;
import java.util.Map;

/**
 * The result of encrypting (or decrypting) one configuration value: the value the policy template gets (a secure
 * property reference when encrypted), the value kept in the policy configuration, and the entries of the encrypted
 * properties file.
 *
 * @param <T> type of the value
 */
public class EncryptedValueResult<T> {

  private final String key;
  private final T templateValue;
  private final T configurationValue;
  private final Map<String, Object> configFileEntries;

  /**
   * With no file entries, the map is Collections.emptyMap(), which is shared and cannot be
   * modified.
   */
  public EncryptedValueResult(String key, T templateValue, T configurationValue) {
    this(key, templateValue, configurationValue, Collections.emptyMap());
  }

  public EncryptedValueResult(String key, T templateValue, T configurationValue, Map<String, Object> configFileEntries) {
    this.key = key;
    this.templateValue = templateValue;
    this.configurationValue = configurationValue;
    // The map is stored as passed, not copied, so later changes by the caller show through
    // getConfigFileEntries.
    this.configFileEntries = configFileEntries;
  }

  public String getKey() {
    return key;
  }

  public T getTemplateValue() {
    return templateValue;
  }

  public T getConfigurationValue() {
    return configurationValue;
  }

  public Map<String, Object> getConfigFileEntries() {
    return configFileEntries;
  }
}
