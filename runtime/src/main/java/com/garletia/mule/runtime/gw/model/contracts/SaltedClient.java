/*
 * Client whose stored secret is a hex SHA-256 digest of the salt followed by the plain secret,
 * checked by salting and hashing the offered secret the same way. The constructor stores the
 * secret exactly as given, so callers pass the digest and not the plain secret. toBuilder keeps
 * the salt and copies the stored secret unchanged, so a rebuilt client still matches the same
 * inputs.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

public class SaltedClient extends ValidatableClient {

  private static final long serialVersionUID = 6826397098590347834L;

  private final String clientId;
  private final String clientName;
  private final String clientSecret;
  private final String clientSecretSalt;

  public SaltedClient(String clientId, String clientName, String clientSecret, String clientSecretSalt) {
    this.clientId = clientId;
    this.clientName = clientName;
    this.clientSecret = clientSecret;
    // Normalizing a null salt means validation and equality never meet null, and the concatenation
    // below never produces the text "null".
    this.clientSecretSalt = (clientSecretSalt != null) ? clientSecretSalt : "";
  }

  @Override
  public String id() {
    return clientId;
  }

  @Override
  public String secret() {
    return clientSecret;
  }

  @Override
  public String name() {
    return clientName;
  }

  public String secretSalt() {
    return clientSecretSalt;
  }

  /**
   * Id-only validation ignores the secret entirely and matches ids with null-safe equality.
   */
  @Override
  public boolean validate(String clientId) {
    return Objects.equals(this.clientId, clientId);
  }

  @Override
  public boolean validate(String clientId, String clientSecret) {
    if (!Objects.equals(this.clientId, clientId)) {
      return false;
    }

    // With no stored secret, any offered secret passes once the id matches, including null.
    if (this.clientSecret == null || this.clientSecret.isBlank()) {
      return true;
    }

    if (clientSecret == null) {
      return false;
    }

    // The salt is prepended and the result is hashed as UTF-8; for salt "ab" and secret "cd" the
    // digest input is "abcd". Hex output is lowercase, so the stored digest must be lowercase hex
    // to match.
    String saltedPass = clientSecretSalt + clientSecret;
    String clientSecretHashed = Hex.encodeHexString(DigestUtils.getDigest("SHA-256")
        .digest(StringUtils.getBytesUtf8(saltedPass)));

    return MessageDigest.isEqual(StringUtils.getBytesUtf8(this.clientSecret),
                                 StringUtils.getBytesUtf8(clientSecretHashed));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SaltedClient)) {
      return false;
    }
    // Base-class equality is checked before the salt, so two clients with the same id, name and
    // secret but different salts are not equal; hashCode adds the salt to match.
    if (!super.equals(o)) {
      return false;
    }
    SaltedClient that = (SaltedClient) o;
    return Objects.equals(clientSecretSalt, that.clientSecretSalt);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (clientSecretSalt != null ? clientSecretSalt.hashCode() : 0);
    return result;
  }

  @Override
  public ValidatableClientBuilder toBuilder() {
    return new ValidatableClientBuilder() {
      private String id = SaltedClient.this.clientId;
      private String name = SaltedClient.this.clientName;
      private String secret = SaltedClient.this.clientSecret;

      @Override
      public ValidatableClientBuilder withId(String id) {
        this.id = id;
        return this;
      }

      @Override
      public ValidatableClientBuilder withName(String name) {
        this.name = name;
        return this;
      }

      @Override
      public ValidatableClientBuilder withSecret(String secret) {
        this.secret = secret;
        return this;
      }

      @Override
      public ValidatableClient build() {
        return new SaltedClient(id, name, secret, SaltedClient.this.clientSecretSalt);
      }
    };
  }
}
