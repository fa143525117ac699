package com.garletia.mule.runtime.gw.internal.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values stored by the gateway (policy configurations, contracts) with AES-GCM under a key
 * derived from the configured encryption key. Encrypted values are written as ![base64]; decrypting
 * a value without that form gives it back unchanged.
 */
public class RuntimeEncrypter {

  private static final String PREFIX = "![";
  private static final String SUFFIX = "]";
  /**
   * A fresh random 12-byte IV is used for every value, so encrypting the same text twice gives
   * different output.
   */
  private static final int IV_LENGTH = 12;
  /**
   * A 128-bit tag is appended to the ciphertext. Any change to the stored bytes makes decryption
   * fail instead of returning altered text.
   */
  private static final int TAG_BITS = 128;

  private final SecretKeySpec key;
  private final SecureRandom random = new SecureRandom();

  /**
   * @param encryptionKey the configured key, or null when none is configured: then every
   *        encryption, and every decryption of an encrypted value, fails.
   */
  public RuntimeEncrypter(String encryptionKey) {
    // The configured key is hashed with SHA-256 into a 32-byte AES key, so a key of any length is
    // accepted.
    this.key = encryptionKey == null ? null : new SecretKeySpec(sha256(encryptionKey), "AES");
  }

  public String encrypt(String value) {
    if (value == null) {
      return null;
    }
    checkKey();
    try {
      byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      // Stored layout is 12 IV bytes, then the ciphertext with its 16-byte tag at the end. A
      // 5-byte value gives 12+5+16=33 bytes, 44 base64 characters, and 47 characters with the
      // brackets.
      byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
      return PREFIX + Base64.getEncoder().encodeToString(out) + SUFFIX;
    } catch (GeneralSecurityException e) {
      throw new GatewayEncryptionException("Value could not be encrypted", e);
    }
  }

  public String decrypt(String value) {
    // Null and anything not wrapped in ![...] pass through unchanged, even with no key configured.
    if (!isEncrypted(value)) {
      return value;
    }
    checkKey();
    try {
      // Strips the two-character prefix and one-character suffix, then decodes.
      byte[] in = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The IV is read from the first 12 bytes. Bad base64, or input shorter than 12 bytes, throws
      // IllegalArgumentException, which is wrapped below.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
      return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new GatewayEncryptionException("Value could not be decrypted", e);
    }
  }

  public boolean isEncrypted(String value) {
    // Only the shape is checked, so any plain value that starts with "![" and ends with "]" is
    // treated as encrypted.
    return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
  }

  private void checkKey() {
    if (key == null) {
      throw new GatewayEncryptionException("No encryption key configured");
    }
  }

  private static byte[] sha256(String value) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new GatewayEncryptionException("SHA-256 not available", e);
    }
  }
}
