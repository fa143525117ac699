package com.garletia.mule.runtime.gw.policies.encryption;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.Map;

/**
 * A policy definition whose configuration has its values encrypted, the configuration the template is resolved with
 * (secure property references in place of the encrypted values), and the entries of the encrypted properties file.
 */
public class PolicyConfigurationEncryptionResult {

  private final PolicyDefinition encryptedDefinition;
  private final Map<String, Object> templateConfiguration;
  private final Map<String, Object> configFileProperties;

  public PolicyConfigurationEncryptionResult(PolicyDefinition encryptedDefinition, Map<String, Object> templateConfiguration,
                                             Map<String, Object> configFileProperties) {
    this.encryptedDefinition = encryptedDefinition;
    this.templateConfiguration = templateConfiguration;
    this.configFileProperties = configFileProperties;
  }

  public PolicyDefinition getEncryptedDefinition() {
    return encryptedDefinition;
  }

  public Map<String, Object> getTemplateConfiguration() {
    return templateConfiguration;
  }

  public Map<String, Object> getConfigFileProperties() {
    return configFileProperties;
  }
}
