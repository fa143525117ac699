package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A client application as the platform's legacy endpoint answers it, looked up by id alone: with its secret.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyCoreServicesClientDto {

  private final String id;
  private final String secret;
  private final String name;
  private final List<String> redirectUris;
  private final String organizationId;

  /**
   * Jackson maps the JSON fields by these names. Any field missing from the answer, redirectUris
   * included, is null here.
   */
  @JsonCreator
  public LegacyCoreServicesClientDto(@JsonProperty("id") String id, @JsonProperty("secret") String secret,
                                     @JsonProperty("name") String name,
                                     @JsonProperty("redirectUris") List<String> redirectUris,
                                     @JsonProperty("organizationId") String organizationId) {
    this.id = id;
    this.secret = secret;
    this.name = name;
    this.redirectUris = redirectUris;
    this.organizationId = organizationId;
  }

  public String getId() {
    return id;
  }

  /**
   * Unlike the validation endpoint's answer, this one carries the secret itself. It is null when
   * the answer has none.
   */
  public String getSecret() {
    return secret;
  }

  public String getName() {
    return name;
  }

  public List<String> getRedirectUris() {
    return redirectUris;
  }
}
