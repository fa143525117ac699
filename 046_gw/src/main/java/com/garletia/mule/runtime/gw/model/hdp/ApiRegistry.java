/*
 * Loads the API records registered for one application from a JSON file that lists them under
 * "apis", and answers whether a given API, matched by key and service name, is among them.
 */
package com.garletia.mule.runtime.gw.model.hdp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.mule.runtime.gw.model.Api;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApiRegistry.class);
  private String appName;
  private List<ApiRecordDto> apiRecords;
  private static final ObjectMapper objectMapper =  new ObjectMapper();

  public ApiRegistry(@JsonProperty("apis") List<ApiRecordDto> apiRecords) {
    this(null, apiRecords);
  }

  public ApiRegistry(String appName, List<ApiRecordDto> apiRecords) {
    this.appName = appName;
    this.apiRecords = apiRecords;
  }

  /**
   * Parses the file through the single-argument constructor, then sets the application name, which
   * the file does not carry. Any IOException is logged and rethrown unchecked as
   * ApiRegistryException.
   */
  public static ApiRegistry fromFile(String appName, File apiRegistry) {
    ApiRegistry registry = null;
    try {
      LOGGER.debug("about to parse api registry file " + apiRegistry);
      registry =  objectMapper.readValue(apiRegistry, new TypeReference<ApiRegistry>() {});
      registry.appName = appName;
      LOGGER.debug("file parsed: " + registry);
      return registry;
    } catch (IOException e) {
      LOGGER.error("Error parsing API registry file " + apiRegistry, e);
      throw new ApiRegistryException(e);
    }
  }

  public String getApplicationName() {
    return appName;
  }

  public List<ApiRecordDto> getApiRecords() {
    return apiRecords;
  }

  public boolean containsApi(Api api) {
    // An API without a service yields null here, and every record has a non-blank service name, so
    // such an API never matches.
    String service = api.getImplementation().getHdpService().orElse(null);
    // The key and the service must both match on the same record, so a record (7, "orders")
    // matches API 7 with service "orders" but not API 7 with service "billing".
    return apiRecords.stream()
        .anyMatch(r -> r.getApiKey().equals(api.getKey()) &&
            r.getServiceName().equals(service));
  }

  @Override
  public String toString() {
    return "ApiRegistry{" +
        "appName='" + appName + '\'' +
        ", apiRecords=" + apiRecords +
        '}';
  }

  static class ApiRegistryException extends RuntimeException {

    public ApiRegistryException(Throwable cause) {
      super(cause);
    }
  }
}
