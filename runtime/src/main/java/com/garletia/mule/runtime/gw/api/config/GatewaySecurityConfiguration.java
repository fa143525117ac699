package com.garletia.mule.runtime.gw.api.config;

/**
 * Settings of the encryption of policy configurations and stored contracts.
 */
public class GatewaySecurityConfiguration extends RuntimeConfiguration {

  public static final String ENCRYPTION_KEY = "anypoint.platform.encryption_key";
  public static final String SENSITIVE_ONLY_ENCRYPTION = "anypoint.platform.sensitive_only_encryption";
  public static final String HASH_CLIENTS = "anypoint.platform.hash_clients";
  public static final String HASH_ALGORITHM = "anypoint.platform.hash_algorithm";

  public String getEncryptionKey() {
    // A blank property counts as unset, so the key is null.
    return stringOrDefault(ENCRYPTION_KEY, null);
  }

  public boolean isEncryptionEnabled() {
    // After clearEncryptionKey() this returns false.
    return getEncryptionKey() != null;
  }

  public boolean isSensitiveOnlyEncryption() {
    return parseBooleanOrDefault(SENSITIVE_ONLY_ENCRYPTION, false);
  }

  public boolean hashClients() {
    return parseBooleanOrDefault(HASH_CLIENTS, false);
  }

  public String hashAlgorithm() {
    // The algorithm name is returned as set, with no check.
    return stringOrDefault(HASH_ALGORITHM, "SHA-256");
  }

  /**
   * Removes the key from the system properties once the encrypter has read it.
   */
  public void clearEncryptionKey() {
    System.clearProperty(ENCRYPTION_KEY);
  }
}
