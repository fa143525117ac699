package com.garletia.mule.runtime.gw.api.client;

import java.util.List;

/**
 * A client application as the platform's core services give it: a {@link Client} with its redirection URIs.
 */
public class CoreServicesClient extends Client {

  private static final long serialVersionUID = 1L;

  /**
   * A client built by Client.builder() with the same id, secret and name is equal to this one.
   */
  private final String id;
  private final String secret;
  private final String name;
  private final List<String> redirectionUris;

  private CoreServicesClient(String id, String secret, String name, List<String> redirectionUris) {
    this.id = id;
    this.secret = secret;
    this.name = name;
    // The list is kept as given, so later changes to it show through redirectionUris().
    this.redirectionUris = redirectionUris;
  }

  public static Builder getBuilder() {
    return new Builder();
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

  public List<String> redirectionUris() {
    return redirectionUris;
  }

  public static class Builder {

    private String id;
    private String secret;
    private String name;
    private List<String> redirectionUris;

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withSecret(String secret) {
      this.secret = secret;
      return this;
    }

    public Builder withName(String name) {
      this.name = name;
      return this;
    }

    public Builder withRedirectionUris(List<String> redirectionUris) {
      this.redirectionUris = redirectionUris;
      return this;
    }

    public CoreServicesClient build() {
      return new CoreServicesClient(id, secret, name, redirectionUris);
    }
  }
}
