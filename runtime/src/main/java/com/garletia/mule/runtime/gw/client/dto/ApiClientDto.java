package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * A client application with a contract on an API, as the API platform lists it. The SLA tier id comes as text;
 * {@link #getSlaTierId()} parses it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiClientDto {

  private final String id;
  private final String secret;
  private final String name;
  private final String organizationId;
  private final String environmentId;
  private final String apiId;
  private final String contractId;
  private final String slaTierId;

  @JsonCreator
  public ApiClientDto(@JsonProperty("id") String id, @JsonProperty("secret") String secret, @JsonProperty("name") String name,
                      @JsonProperty("organizationId") String organizationId,
                      @JsonProperty("environmentId") String environmentId, @JsonProperty("apiId") String apiId,
                      @JsonProperty("contractId") String contractId, @JsonProperty("slaTierId") String slaTierId) {
    this.id = id;
    this.secret = secret;
    this.name = name;
    this.organizationId = organizationId;
    this.environmentId = environmentId;
    this.apiId = apiId;
    this.contractId = contractId;
    this.slaTierId = slaTierId;
  }

  public String getId() {
    return id;
  }

  public String getSecret() {
    return secret;
  }

  public String getName() {
    return name;
  }

  /**
   * Empty without a tier; a tier id that is not a number throws {@link NumberFormatException}.
   */
  public Optional<Integer> getSlaTierId() {
    // Null and "" both mean no tier. Integer.valueOf does not trim, so "3" gives Optional.of(3),
    // while " 3" or "gold" throws.
    return slaTierId == null || slaTierId.isEmpty() ? Optional.empty() : Optional.of(Integer.valueOf(slaTierId));
  }
}
