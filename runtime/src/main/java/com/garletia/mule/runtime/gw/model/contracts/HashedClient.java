/*
 * Client whose secret is kept only as a lowercase hex digest under a named MessageDigest
 * algorithm, and is validated by hashing the offered secret the same way. The constructor hashes
 * the plain secret. toBuilder instead copies the stored digest and puts it back after
 * construction, so a secret passed through the builder is taken as already hashed.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

public class HashedClient extends ValidatableClient {

  private static final long serialVersionUID = 5097548205525687132L;

  private String id;
  private String hashedSecret;
  private String name;
  private String algorithm;

  public HashedClient(String clientId, String clientSecret, String clientName, String algorithm) {
    this.id = clientId;
    // A null secret stays null and is not hashed; for a non-null secret, an unknown algorithm name
    // makes DigestUtils.getDigest throw IllegalArgumentException.
    this.hashedSecret =
        clientSecret != null ? Hex.encodeHexString(DigestUtils.getDigest(algorithm)
            .digest(StringUtils.getBytesUtf8(clientSecret))) : null;

    this.name = clientName;
    this.algorithm = algorithm;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String secret() {
    return hashedSecret;
  }

  @Override
  public String name() {
    return name;
  }

  public String algorithm() {
    return algorithm;
  }

  @Override
  public boolean validate(String clientId, String clientSecret) {
    if (!Objects.equals(id, clientId)) {
      return false;
    }

    // A client stored without a secret accepts any offered secret, including null, once the id
    // matches.
    if (hashedSecret == null || hashedSecret.isBlank()) {
      return true;
    }

    if (clientSecret == null) {
      return false;
    }

    // Hashing the candidate with the same algorithm and hex-encoding it lets both sides be
    // compared as hex strings; MessageDigest.isEqual compares them without stopping at the first
    // differing byte.
    String clientSecretHashed = Hex.encodeHexString(DigestUtils.getDigest(algorithm)
        .digest(StringUtils.getBytesUtf8(clientSecret)));
    return MessageDigest.isEqual(StringUtils.getBytesUtf8(hashedSecret), StringUtils.getBytesUtf8(clientSecretHashed));
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof HashedClient)) {
      return false;
    }

    // Equal only when base-class equality holds and both used the same algorithm name; hashCode
    // folds in the algorithm so the two stay consistent.
    return super.equals(obj)
        && algorithm.equals(((HashedClient) obj).algorithm());
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + algorithm().hashCode();

    return result;
  }

  @Override
  public ValidatableClientBuilder toBuilder() {
    return new ValidatableClientBuilder() {

      private String id = HashedClient.this.id;
      private String name = HashedClient.this.name;
      private String secret = HashedClient.this.hashedSecret;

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
        // A null secret skips hashing in the constructor, and the field is then set directly, so
        // the builder's secret, already a digest, is not hashed a second time. For example,
        // rebuilding with only withName changed keeps the original digest.
        HashedClient hashedClient = new HashedClient(id, null, name, HashedClient.this.algorithm);
        hashedClient.hashedSecret = secret;
        return hashedClient;
      }
    };
  }
}
