/*
 * Holds one pair of API id and service name read from JSON by Jackson, wrapping the id in an
 * ApiKey; equality and hashing use both fields.
 */
package com.garletia.mule.runtime.gw.model.hdp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Extra JSON properties are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiRecordDto {

  private ApiKey apiKey;
  private String serviceName;

  public ApiRecordDto(@JsonProperty(value = "apiId", required = true) long apiId,
                      @JsonProperty(value = "serviceName", required = true) String serviceName) {
    // Rejects null, empty or whitespace-only names, so every instance has a usable service name;
    // the message names the offending id.
    if (StringUtils.isBlank(serviceName)) {
      throw new IllegalArgumentException("Undefined serviceName for apiId " + apiId);
    }
    this.apiKey = new ApiKey(apiId);
    this.serviceName = serviceName;
  }

  /**
   * Keeps apiKey out of serialized JSON, since the input carries the id as apiId.
   */
  @JsonIgnore
  public ApiKey getApiKey() {
    return apiKey;
  }

  public String getServiceName() {
    return serviceName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ApiRecordDto that = (ApiRecordDto) o;
    // Two records match only when both the key and the service name are equal.
    return Objects.equals(apiKey, that.apiKey) && Objects.equals(serviceName, that.serviceName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(apiKey, serviceName);
  }

  @Override
  public String toString() {
    return "ApiRecordDto{" + "apiKey=" + apiKey + ", serviceName='" + serviceName + '\'' + '}';
  }
}
