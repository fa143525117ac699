/*
 * Builds the encrypter for cluster network traffic from system properties read when an instance is
 * created: the security model, the key and the transformation. An encrypter is issued only in FIPS
 * mode with a key set. The setters replace the FIPS flag and key taken from properties, and later
 * getEncrypter calls use the new values.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.mule.encryption.Encrypter;
import org.mule.encryption.jce.JCEEncrypter;
import org.mule.encryption.key.SymmetricKeyFactory;

public class NodeSecurityManager {

  public static final String PROPERTY_SECURITY_MODEL = "mule.security.model";
  private static final List<String> FIPS_SECURITY_MODELS = Arrays.asList("fips140-2", "fips140-3");
  public static final String DEFAULT_ENCRYPTION_TRANSFORMATION = "AES/GCM/NoPadding";

  /**
   * An unset property gives null, which matches neither model, so FIPS is off by default.
   */
  private boolean isFipsEnabled =
          FIPS_SECURITY_MODELS.contains(System.getProperty(PROPERTY_SECURITY_MODEL));
  private String encryptionKey = System.getProperty("mule.cluster.network.encryption.key", null);
  private final String encryptionTransformation =
          System.getProperty("mule.cluster.network.encryption.transformation", DEFAULT_ENCRYPTION_TRANSFORMATION);

  public boolean isFipsEnabled() {
    return isFipsEnabled;
  }

  public synchronized Encrypter getEncrypter() {
    if (!isFipsEnabled()) {
      throw new IllegalArgumentException("Cluster network encryption should be used only when in FIPS mode.");
    }
    if (encryptionKey == null) {
      throw new IllegalArgumentException("Cluster network encryption key must be defined when in FIPS mode. "
          + "Define the " + "mule.cluster.network.encryption.key" + " property.");
    }

    // The key material is the key string's bytes in the platform default charset, and the
    // algorithm is the transformation's first segment, so "AES/GCM/NoPadding" yields "AES".
    SymmetricKeyFactory keyFactory = () -> new SecretKeySpec(encryptionKey.getBytes(),
        getEncryptionAlgorithmName(encryptionTransformation));

    return new JCEEncrypter(encryptionTransformation, keyFactory);
  }

  private String getEncryptionAlgorithmName(String encryptionTransformation) {
    return encryptionTransformation.split("/")[0];
  }

  public void setFipsEnabled(boolean fipsEnabled) {
    isFipsEnabled = fipsEnabled;
  }

  public void setKey(String key) {
    encryptionKey = key;
  }
}
