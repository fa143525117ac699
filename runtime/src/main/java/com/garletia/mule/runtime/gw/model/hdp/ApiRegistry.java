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

/**
 * Contains information about the APIs that an application provides
 */
public class ApiRegistry {

  /**
   * The name of the application that serves each of the APIs
   */
  private String appName;
  /**
   * List of records that indicate the ID of each API, and its corresponding service name in the application, that serves this
   * API
   */
  private List<ApiRecordDto> apiRecords;

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final Logger LOGGER = LoggerFactory.getLogger(ApiRegistry.class);
  /**
   * Specify API record only
   * 
   * @param apis
   */
  public ApiRegistry(@JsonProperty("apis") List<ApiRecordDto> apis) {
    // Jackson uses this constructor from the "apis" property, so appName stays null until fromFile
    // sets it.
    this(null, apis);
  }

  /**
   * Specify App info plus API records
   * 
   * @param appName
   * @param apis
   */
  public ApiRegistry(String appName, List<ApiRecordDto> apis) {
    this.appName = appName;
    this.apiRecords = apis;
  }

  /**
   * Create an ApiRegistry from a given file
   * 
   * @param appName {@link String} indicating the application name related to the api registry file
   * @param apiRegistry {@link File} containing the ApiRegistry contents
   * @return the created {@link ApiRegistry}
   * @throws ApiRegistryException if the file can not be parsed
   */
  public static ApiRegistry fromFile(String appName, File apiRegistry) {
    ApiRegistry registry = null;
    try {
      LOGGER.debug("about to parse api registry file " + apiRegistry);
      // The JSON has no application name, so it is set after parsing from the caller's argument.
      registry = OBJECT_MAPPER.readValue(apiRegistry, new TypeReference<ApiRegistry>() {});
      registry.appName = appName;
      LOGGER.debug("file parsed: " + registry);
    } catch (IOException e) {
      LOGGER.error("Error parsing API registry file " + apiRegistry, e);
      throw new ApiRegistryException(e);
    }
    return registry;
  }

  /**
   * @return the application name
   */
  public String getApplicationName() {
    return appName;
  }

  /**
   * @return the records with the api key and service name
   */
  public List<ApiRecordDto> getApiRecords() {
    return apiRecords;
  }

  /**
   * Matches only when one record has both the API's key and its HDP service. An implementation
   * without a service gives null, which never equals a record's service name because blank names
   * are rejected.
   */
  public boolean containsApi(Api api) {
    // Matches by api key and by the service name held in the implementation
    String service = api.getImplementation().getHdpService().orElse(null);
    return apiRecords.stream()
        .anyMatch(r -> r.getApiKey().equals(api.getKey()) && r.getServiceName().equals(service));
  }

  @Override
  public String toString() {
    return "ApiRegistry{" + "appName='" + appName + '\'' + ", apiRecords=" + apiRecords + '}';
  }
}
