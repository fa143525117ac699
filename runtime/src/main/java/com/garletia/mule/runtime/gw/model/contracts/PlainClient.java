package com.garletia.mule.runtime.gw.model.contracts;

/**
 * Client whose secret is kept as given.
 */
public class PlainClient extends ValidatableClient {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String secret;
  private final String name;

  /**
   * None of the values is checked, so any of them may be null.
   */
  public PlainClient(String id, String secret, String name) {
    this.id = id;
    this.secret = secret;
    this.name = name;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String secret() {
    return secret;
  }

  @Override
  public String name() {
    return name;
  }

  /**
   * The builder starts from this client's values, and each with-method replaces one of them. Build
   * returns a new PlainClient and leaves this one unchanged.
   */
  @Override
  public ValidatableClientBuilder toBuilder() {
    return new ValidatableClientBuilder() {

      private String id = PlainClient.this.id;
      private String name = PlainClient.this.name;
      private String secret = PlainClient.this.secret;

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
        return new PlainClient(id, secret, name);
      }
    };
  }
}
