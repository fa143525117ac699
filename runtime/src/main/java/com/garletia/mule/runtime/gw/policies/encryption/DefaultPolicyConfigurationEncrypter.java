package com.garletia.mule.runtime.gw.policies.encryption;

import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicyProperty;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.encryption.encrypter.ListOfKeyvaluesEncrypter;
import com.garletia.mule.runtime.gw.policies.encryption.encrypter.PolicyTypeEncrypter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Encrypts the values of a policy's configuration with the runtime encrypter: list-of-keyvalues properties entry by
 * entry, text values whole. With sensitive-only encryption, values of properties the specification marks as not
 * sensitive stay in clear. The template gets a secure property reference for each encrypted value, and the encrypted
 * values go to the encrypted properties file; other values are kept as they are.
 */
public class DefaultPolicyConfigurationEncrypter implements PolicyConfigurationEncrypter {

  private final RuntimeEncrypter runtimeEncrypter;
  private final boolean sensitiveOnly;

  public DefaultPolicyConfigurationEncrypter(RuntimeEncrypter runtimeEncrypter, boolean sensitiveOnly) {
    this.runtimeEncrypter = runtimeEncrypter;
    this.sensitiveOnly = sensitiveOnly;
  }

  @Override
  @SuppressWarnings("unchecked")
  public PolicyConfigurationEncryptionResult encryptConfiguration(PolicyDefinition policyDefinition,
                                                                  PolicySpecification policySpecification) {
    List<PolicyProperty> properties = policySpecification.getConfiguration();
    ListOfKeyvaluesEncrypter keyvaluesEncrypter = new ListOfKeyvaluesEncrypter(runtimeEncrypter, sensitiveOnly, properties);
    TextEncrypter textEncrypter = new TextEncrypter(runtimeEncrypter, sensitiveOnly, properties);

    Map<String, Object> templateConfiguration = new LinkedHashMap<>();
    Map<String, Object> configuration = new LinkedHashMap<>();
    Map<String, Object> configFile = new LinkedHashMap<>();
    // The definition's configuration data must not be null. LinkedHashMaps keep the source's
    // iteration order in all three results.
    policyDefinition.getConfigurationData().getConfiguration().forEach((key, value) -> {
      EncryptedValueResult<?> result = null;
      // Lists go to the keyvalues encrypter only when it supports the key. Other lists, numbers
      // and booleans leave the result null and are copied unchanged.
      if (value instanceof List && keyvaluesEncrypter.supports(key)) {
        result = keyvaluesEncrypter.encrypt(key, (List<Map<String, Object>>) value);
      } else if (value instanceof String) {
        result = textEncrypter.encrypt(key, (String) value);
      }
      // The template gets the reference to the value, while the configuration gets the encrypted
      // value itself.
      templateConfiguration.put(key, result == null ? value : result.getTemplateValue());
      configuration.put(key, result == null ? value : result.getConfigurationValue());
      if (result != null) {
        // Entries from every key share one map, so a later entry with the same key replaces an
        // earlier one.
        configFile.putAll(result.getConfigFileEntries());
      }
    });

    // The configuration version is carried over unchanged. The encrypted definition therefore
    // still equals the original under PolicyDefinition.equals.
    PolicyConfiguration encrypted =
        new PolicyConfiguration(configuration, policyDefinition.getConfigurationData().getConfigurationVersion());
    // Marked encrypted even when no value was changed.
    encrypted.setEncrypted(true);
    return new PolicyConfigurationEncryptionResult(new PolicyDefinition(policyDefinition, encrypted), templateConfiguration,
                                                   configFile);
  }

  /**
   * A text value: encrypted, it is referenced from the template by its key; a value already encrypted is kept.
   */
  private static class TextEncrypter extends PolicyTypeEncrypter<String> {

    private final RuntimeEncrypter runtimeEncrypter;

    TextEncrypter(RuntimeEncrypter runtimeEncrypter, boolean sensitiveOnly, List<PolicyProperty> properties) {
      super(runtimeEncrypter, sensitiveOnly, properties);
      this.runtimeEncrypter = runtimeEncrypter;
    }

    @Override
    protected EncryptedValueResult encryptSingle(String key, String value) {
      // A value that is already encrypted is not encrypted again, so running this twice gives the
      // same text.
      String encrypted = runtimeEncrypter.isEncrypted(value) ? value : encrypt(value);
      Map<String, Object> configFile = new LinkedHashMap<>();
      configFile.put(key, encrypted);
      // For example key "password" gives the template value TEMPLATE_PREFIX + "password" +
      // TEMPLATE_SUFFIX, and the config file maps "password" to the encrypted text.
      return new EncryptedValueResult<>(key, TEMPLATE_PREFIX + key + TEMPLATE_SUFFIX, encrypted, configFile);
    }

    @Override
    protected EncryptedValueResult decryptSingle(String key, String value) {
      // Clear values pass through as they are, and the result carries no config file entries.
      String clear = runtimeEncrypter.isEncrypted(value) ? decrypt(value) : value;
      return new EncryptedValueResult<>(key, clear, clear);
    }

    @Override
    protected boolean supports(String key, Optional<PolicyProperty> property) {
      // Accepts every key, whatever its property, so any String value can go through this
      // encrypter.
      return true;
    }
  }
}
