package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A client application as the platform's validation endpoint answers it: whether the secret given was the
 * client's, and the client without its secret.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoreServicesClientDto {

  /**
   * Boxed, so an answer without "validated" leaves it null rather than false. Anyone unboxing it
   * must check for null first.
   */
  private final Boolean validated;
  private final String id;
  private final String name;
  private final List<String> redirectUris;

  /**
   * Jackson maps the JSON fields by these names. Fields it does not know are ignored because of
   * the class annotation.
   */
  @JsonCreator
  public CoreServicesClientDto(@JsonProperty("validated") Boolean validated, @JsonProperty("id") String id,
                               @JsonProperty("name") String name, @JsonProperty("redirectUris") List<String> redirectUris) {
    this.validated = validated;
    this.id = id;
    this.name = name;
    this.redirectUris = redirectUris;
  }

  public Boolean getValidated() {
    return validated;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public List<String> getRedirectUris() {
    return redirectUris;
  }
}
