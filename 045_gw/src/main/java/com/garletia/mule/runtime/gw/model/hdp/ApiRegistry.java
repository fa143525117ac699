/*
 * Holds one application's list of API records, read from a JSON file with Jackson, and answers key
 * lookups over them. The application name is not part of the JSON, so fromFile sets it after
 * parsing. Lookups scan the record list linearly.
 */
package com.garletia.mule.runtime.gw.model.hdp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRegistry {

    private String appName;
    private List<ApiRecordDto> apiRecords;
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiRegistry.class);

    /**
     * The JSON property "apis" supplies the records; the application name stays null here until
     * fromFile assigns it.
     */
    public ApiRegistry(@JsonProperty("apis") List<ApiRecordDto> apiRecords) {
        this(null, apiRecords);
    }

    public ApiRegistry(String appName, List<ApiRecordDto> apiRecords) {
        this.appName = appName;
        this.apiRecords = apiRecords;
    }

    public static ApiRegistry fromFile(String appName, File apiRegistry) {
        ApiRegistry registry = null;
        try {
            LOGGER.debug("about to parse api registry file " + apiRegistry);
            registry = objectMapper.readValue(apiRegistry, new TypeReference<ApiRegistry>() {});
            // Set after parsing because the name comes from the caller, not from the file
            // contents.
            registry.appName = appName;
            LOGGER.debug("file parsed: " + registry);
            return registry;
        } catch (IOException e) {
            LOGGER.error("Error parsing API registry file " + apiRegistry, e);
            // The IOException is logged and then rethrown as an unchecked exception, so callers do
            // not have to declare it.
            throw new ApiRegistryException(e);
        }
    }

    public String getApplicationName() {
        return appName;
    }

    public List<ApiRecordDto> getApiRecords() {
        return apiRecords;
    }

    public boolean containsApiKey(ApiKey apiKey) {
        // Compares each record's key with equals; true as soon as one matches.
        return apiRecords.stream().anyMatch(r -> r.getApiKey().equals(apiKey));
    }

    public Optional<ApiRecordDto> get(ApiKey apiKey) {
        // With duplicate keys, findAny may return any one of the matching records.
        return apiRecords.stream().filter(r -> r.getApiKey().equals(apiKey)).findAny();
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
