package com.garletia.mule.runtime.gw.policies.encryption.encrypter;

import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;
import com.garletia.mule.runtime.gw.model.PolicyProperty;
import com.garletia.mule.runtime.gw.policies.encryption.EncryptedValueResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A policy encrypter. This provides support to know if a given {@link T value} support encryption and it provide the encryption implementation.
 *
 */
public abstract class PolicyTypeEncrypter<T> {

  /**
   * The prefix and suffix wrap a root key and an entry key into a secure property reference.
   */
  protected static final String TEMPLATE_PREFIX = "${secure::";
  protected static final String TEMPLATE_SUFFIX = "}";

  /**
   * The policy properties are read once at construction. Properties added to the list later are
   * never seen.
   */
  private final RuntimeEncrypter runtimeEncrypter;
  private final boolean isSensitiveOnlyEnabled;
  private final Map<String, PolicyProperty> policyProperties;


  public PolicyTypeEncrypter(final RuntimeEncrypter runtimeEncrypter,
                             final boolean isSensitiveOnlyEnabled,
                             final List<PolicyProperty> policyProperties) {
    this.runtimeEncrypter = runtimeEncrypter;
    this.isSensitiveOnlyEnabled = isSensitiveOnlyEnabled;
    // Properties are indexed by name; two properties with the same name make the constructor
    // throw.
    this.policyProperties = policyProperties
        .stream()
        .collect(Collectors.toMap(PolicyProperty::getPropertyName, policyProperty -> policyProperty));
  }

  /**
   * Checks whether this encrypter supports the encryption of a given key,
   * using the policy property registered for that key, if any.
   *
   * @param key the key name
   * @return true if the encryption is supported.
   */
  public boolean supports(String key) {
    // A key with no registered property is still passed on, with an empty Optional, so subclasses
    // decide support for unknown keys.
    return this.supports(key, this.findProperty(key));
  }

  /**
   * Encrypt a {@link T}. When only sensitive properties must be encrypted and the property is known
   * to be non-sensitive, the value is decrypted instead.
   *
   * @param key   the key root key
   * @param value the value to be encrypted
   * @return the {@link EncryptedValueResult} with all the results.
   */
  public EncryptedValueResult encrypt(String key, T value) {
    // An unknown key gives an empty Optional. That keeps it on the encrypting path below, even in
    // sensitive-only mode.
    final Optional<PolicyProperty> policyProperty = this.findProperty(key);
    // In sensitive-only mode, a property known to be non-sensitive is returned decrypted, while
    // unknown keys are still encrypted.
    if (this.isSensitiveOnlyEnabled && policyProperty.isPresent() && !policyProperty.get().isSensitive()) {
      return this.decryptSingle(key, value);
    }
    return this.encryptSingle(key, value);
  }


  /**
   * rootKey is the key the secure property reference is built from, with TEMPLATE_PREFIX and
   * TEMPLATE_SUFFIX.
   */
  protected abstract EncryptedValueResult encryptSingle(String rootKey, T value);

  protected abstract EncryptedValueResult decryptSingle(String rootKey, T value);

  /**
   * property is empty when no policy property is registered under key.
   */
  protected abstract boolean supports(String key, Optional<PolicyProperty> property);

  /**
   * Encrypts a {@link String}.
   *
   * @param value the value to be encrypted
   * @return the encrypted value
   */
  protected String encrypt(String value) {
    // XML escapes are undone before encryption, so the stored ciphertext holds the literal text.
    return this.runtimeEncrypter.encrypt(StringEscapeUtils.unescapeXml(value));
  }

  /**
   * Decrypts a {@link String}.
   *
   * @param value the value to be decrypted
   * @return the decrypted value
   */
  protected String decrypt(String value) {
    // The decrypted text is XML-escaped, reversing the unescaping that encrypt applies to plain text.
    return StringEscapeUtils.escapeXml10(this.runtimeEncrypter.decrypt(value));
  }

  /**
   * Find property by key in the policy properties available.
   *
   * @param key the key name
   * @return an optional policy property
   */
  private Optional<PolicyProperty> findProperty(String key) {
    // Lookup is by exact property name, so a key differing only in case finds nothing.
    return Optional.ofNullable(this.policyProperties.get(key));
  }
}
