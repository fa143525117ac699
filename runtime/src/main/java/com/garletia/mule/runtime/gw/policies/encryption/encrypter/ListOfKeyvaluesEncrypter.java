package com.garletia.mule.runtime.gw.policies.encryption.encrypter;

import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;
import com.garletia.mule.runtime.gw.model.PolicyProperty;
import com.garletia.mule.runtime.gw.policies.encryption.EncryptedValueResult;
import com.garletia.mule.runtime.gw.policies.encryption.filter.ListOfKeyvaluesTypeFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This is the Java representation of the {@link PolicyProperty} type list_of_keyvalues.
 * We need this encrypter to encrypt/decrypt a structure like this:
 *
 * <pre>
 * <list-of-keyvalues>
 *  <add>
 *    <key>someKey</key>
 *    <value>someValue</value>
 *  </add>
 * </list-of-keyvalues>
 * </pre>
 *
 */
public class ListOfKeyvaluesEncrypter extends PolicyTypeEncrypter<List<Map<String, Object>>> {

  public ListOfKeyvaluesEncrypter(final RuntimeEncrypter runtimeEncrypter,
                                  final boolean isSensitiveOnlyEnabled,
                                  final List<PolicyProperty> policyProperties) {
    super(runtimeEncrypter, isSensitiveOnlyEnabled, policyProperties);
  }

  @Override
  protected EncryptedValueResult encryptSingle(String rootKey, List<Map<String, Object>> keyvalues) {

    final List<Map<String, Object>> templateList = new ArrayList<>();
    final List<Map<String, Object>> configurationList = new ArrayList<>();

    // Encrypt each keyvalue, building both the template reference and the encrypted configuration entry
    this.flatten(keyvalues).forEach((key, value) -> {
      // Builds a reference such as "${secure::headers.token}" for root key "headers" and entry key
      // "token".
      final String templateValue = String.join("", TEMPLATE_PREFIX, rootKey, ".", key, TEMPLATE_SUFFIX);
      // Every value is cast to String, so a non-string value fails with a ClassCastException.
      final String configurationValue = this.encrypt((String) value);

      // Linked maps keep "key" before "value" in the entries that are written out.
      final Map<String, Object> templateMap = new LinkedHashMap<>();
      templateMap.put("key", key);
      templateMap.put("value", templateValue);

      final Map<String, Object> configurationMap = new LinkedHashMap<>();
      configurationMap.put("key", key);
      configurationMap.put("value", configurationValue);

      templateList.add(templateMap);
      configurationList.add(configurationMap);
    });
    // The config file maps each key to its encrypted value, such as token → encrypted text.
    final Map<String, Object> configFile = this.flatten(configurationList);

    return new EncryptedValueResult<>(rootKey, templateList, configurationList, configFile);
  }

  @Override
  protected EncryptedValueResult decryptSingle(String key, List<Map<String, Object>> keyvalues) {

    // Creation of a new list with the same keyvalues but with "value = decrypted(value)"
    final List<Map<Object, Object>> updated = keyvalues.stream()
        .map(keyvalue -> {
          final Map<Object, Object> decrypted = new HashMap<>();
          decrypted.put("key", keyvalue.get("key"));
          decrypted.put("value", this.decrypt((String) keyvalue.get("value")));
          return decrypted;
        })
        .collect(Collectors.toList());

    // After decryption, the template and the configuration are the same list, because no secure
    // references are needed.
    return new EncryptedValueResult<>(key, updated, updated);
  }

  @Override
  protected boolean supports(String key, Optional<PolicyProperty> property) {
    // Only keys with a registered property of type list_of_keyvalues are handled; unknown keys are
    // never supported.
    return property.isPresent() && new ListOfKeyvaluesTypeFilter().test(property.get());
  }

  /**
   * Create a map with the given list of keyvalue map.
   *
   * @param keyvalues the list of keyvalue map.
   * @return the map with the keys and values
   */
  private Map<String, Object> flatten(List<Map<String, Object>> keyvalues) {
    // Throws on a duplicate key or a null value, because Collectors.toMap rejects both.
    return keyvalues.stream()
        .collect(Collectors.toMap(keyvalue -> (String) keyvalue.get("key"),
                                  keyvalue -> keyvalue.get("value")));
  }
}
