package com.garletia.mule.runtime.module.license.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Optional;
import java.util.Properties;

/**
 * License data a third-party plugin's provider ships in the plugin: resource {@code <plugin name>.provider}, lines of
 * Base64 RSA blocks encrypted with the runtime vendor's private key, which decrypt to properties: {@code license.name}
 * (the customer license file the plugin needs), {@code contact.email}, {@code contact.message} and
 * {@code public.key} (the provider's public key that signs customer licenses).
 */
public class ProviderLicense {

  static final String LICENSE_NAME = "license.name";
  static final String CONTACT_EMAIL = "contact.email";
  static final String CONTACT_MESSAGE = "contact.message";
  static final String PUBLIC_KEY = "public.key";

  private final String provider;
  private final Properties properties = new Properties();
  private final PublicKey providerPublicKey;

  public ProviderLicense(String provider, String pluginName, ClassLoader pluginClassLoader, PublicKey mulePublicKey)
      throws InvalidKeyException {
    // Uses RSA/ECB/PKCS1Padding.
    this(provider, pluginName, pluginClassLoader, mulePublicKey, SecurityUtils.DEFAULT_TRANSFORMATION);
  }

  public ProviderLicense(String provider, String pluginName, ClassLoader pluginClassLoader, PublicKey mulePublicKey,
                         String transformation)
      throws InvalidKeyException {
    this.provider = provider;
    String resource = pluginName + ".provider";
    try (InputStream in = pluginClassLoader.getResourceAsStream(resource)) {
      if (in == null) {
        throw new InvalidKeyException("Provider license " + resource + " of " + provider + " not found");
      }
      ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
      // One RSA block per line. \R takes CRLF and LF alike, and blank lines are skipped.
      for (String block : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\\R")) {
        if (!block.isBlank()) {
          // Blocks are joined before parsing, so an entry may span blocks and the order of lines
          // matters.
          decrypted.write(SecurityUtils.decrypt(block.trim(), mulePublicKey, transformation));
        }
      }
      // The joined plain text is read as UTF-8 properties.
      properties.load(new StringReader(decrypted.toString(StandardCharsets.UTF_8)));
      String publicKey = properties.getProperty(PUBLIC_KEY);
      // Only public.key and license.name are required, and the contact entries default to empty
      // text.
      if (publicKey == null || properties.getProperty(LICENSE_NAME) == null) {
        throw new InvalidKeyException("Provider license " + resource + " of " + provider + " is incomplete");
      }
      // The key entry is text, and decodePublic reads it as Base64 with or without armour.
      providerPublicKey = SecurityUtils.decodePublic(publicKey.getBytes(StandardCharsets.US_ASCII));
    } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
      // InvalidKeyException is a GeneralSecurityException. It is rethrown as is to keep the not
      // found and incomplete messages.
      if (e instanceof InvalidKeyException invalidKey) {
        throw invalidKey;
      }
      throw new InvalidKeyException("Provider license " + resource + " of " + provider + " is not valid", e);
    }
  }

  public String getExpectedLicenseName() {
    return properties.getProperty(LICENSE_NAME);
  }

  public String getEmail() {
    return properties.getProperty(CONTACT_EMAIL, "");
  }

  public String getContactMessage() {
    return properties.getProperty(CONTACT_MESSAGE, "");
  }

  public Optional<String> getProperty(String name) {
    return Optional.ofNullable(properties.getProperty(name));
  }

  public PublicKey getProviderPublicKey() {
    return providerPublicKey;
  }

  public String getProvider() {
    return provider;
  }
}
