/*
 * Holds one entry of an API registry file, pairing an API id with the service name it is reached
 * through. Jackson builds it from the "apiId" and "serviceName" properties and ignores any unknown
 * properties.
 */
package com.garletia.mule.runtime.gw.model.hdp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiRecordDto {

  private ApiKey apiKey;
  private String serviceName;

  public ApiRecordDto(
      @JsonProperty("apiId") long id,
      @JsonProperty("serviceName") String serviceName) {
    // Blank covers null, empty and whitespace-only names, so every constructed record has a usable
    // service name.
    if (StringUtils.isBlank(serviceName)) {
      throw new IllegalArgumentException("Undefined serviceName for apiId " + id);
    }
    this.apiKey = new ApiKey(id);
    this.serviceName = serviceName;
  }

  /**
   * Hidden from JSON output because the key is derived from apiId.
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
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRecordDto that = (ApiRecordDto) o;
    return Objects.equals(apiKey, that.apiKey) &&
        Objects.equals(serviceName, that.serviceName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(apiKey, serviceName);
  }

  @Override
  public String toString() {
    return "ApiRecordDto{" +
        "apiKey=" + apiKey +
        ", serviceName='" + serviceName + '\'' +
        '}';
  }
}
