package com.garletia.mule.runtime.module.license.internal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A customer's license for a third-party plugin: properties file named by the {@link ProviderLicense}, found through
 * the application's class loader, with {@code version} (plugin versions, comma separated, {@code *} for any),
 * {@code entitlements} (comma separated), {@code expiration} (yyyy-MM-dd, last valid day) and {@code signature}: the
 * provider's Base64 SHA256withRSA signature of the other entries written as {@code key=value} lines sorted by key.
 */
public class CustomerLicense {

  static final String VERSION = "version";
  static final String ENTITLEMENTS = "entitlements";
  static final String EXPIRATION = "expiration";
  static final String SIGNATURE = "signature";

  private final String licFileName;
  private final Properties properties = new Properties();
  private final LocalDate expirationDate;

  public CustomerLicense(String licFileName, ClassLoader artifactClassLoader, ProviderLicense providerLicense)
      throws InvalidKeyException {
    this.licFileName = licFileName;
    // Looked up through the application's class loader, so the file must be on that application's
    // class path.
    try (InputStream in = artifactClassLoader.getResourceAsStream(licFileName)) {
      if (in == null) {
        throw new InvalidKeyException("License file " + licFileName + " not found");
      }
      properties.load(in);
      // An absent signature fails the same way as a wrong one.
      String signature = properties.getProperty(SIGNATURE);
      if (signature == null || !SecurityUtils.verify(signedContent(), signature, providerLicense.getProviderPublicKey())) {
        throw new InvalidKeyException("License file " + licFileName + " is not signed by " + providerLicense.getProvider());
      }
      // The date is read only after the signature check passes, so it is covered by it. A missing
      // expiration entry fails to parse and ends as "not valid".
      expirationDate = LocalDate.parse(properties.getProperty(EXPIRATION, ""));
    } catch (IOException | GeneralSecurityException | IllegalArgumentException | DateTimeParseException e) {
      // InvalidKeyException is itself a GeneralSecurityException and is caught above. It is
      // rethrown as is so its message stays.
      if (e instanceof InvalidKeyException invalidKey) {
        throw invalidKey;
      }
      throw new InvalidKeyException("License file " + licFileName + " is not valid", e);
    }
  }

  private byte[] signedContent() {
    // TreeMap sorts by key, so the bytes don't depend on the file's order. For example,
    // version=1.0 and entitlements=a give "entitlements=a\nversion=1.0\n".
    TreeMap<String, String> entries = new TreeMap<>();
    properties.stringPropertyNames().stream().filter(name -> !SIGNATURE.equals(name))
        .forEach(name -> entries.put(name, properties.getProperty(name)));
    return entries.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue() + "\n")
        .collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8);
  }

  public boolean isValid(String pluginVersion, String entitlement) {
    // isAfter is strict, so the expiration day itself is still valid.
    return hasValidVersion(pluginVersion) && hasValidEntitlement(entitlement) && !LocalDate.now().isAfter(expirationDate);
  }

  public boolean hasValidVersion(String pluginVersion) {
    return listed(VERSION, pluginVersion);
  }

  public boolean hasValidEntitlement(String entitlement) {
    return listed(ENTITLEMENTS, entitlement);
  }

  private boolean listed(String property, String value) {
    // Entries are trimmed and "*" matches any value. For example, "1.0, 1.1" lists "1.1".
    return Arrays.stream(properties.getProperty(property, "").split(",")).map(String::trim)
        .anyMatch(listed -> listed.equals("*") || listed.equals(value));
  }

  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public String getLicFileName() {
    return licFileName;
  }
}
