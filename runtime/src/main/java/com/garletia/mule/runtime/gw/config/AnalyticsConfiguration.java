/*
 * Reads analytics settings from JVM system properties on every getter call and falls back to
 * hardcoded defaults, so nothing is cached and a property changed at runtime is seen on the next
 * call. Boolean switches go through trimToNull and Boolean.valueOf. Numeric settings go through
 * the inherited parseIntOrDefault. Mode and status-code values use private parsers that log and
 * fall back on bad input. The analytics URI and the multiple-consumers flag together decide
 * whether events go to the cloud, through the agent, or both, and cache files default to the Mule
 * execution folder.
 */
package com.garletia.mule.runtime.gw.config;

import com.garletia.mule.runtime.gw.api.config.RuntimeConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.container.api.MuleFoldersUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsConfiguration extends RuntimeConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsConfiguration.class);

    /**
     * Each property key is paired with a default that is applied when the key is absent from the
     * system properties.
     */
    private static final String ANALYTICS_URI = "anypoint.platform.analytics_base_uri";
    private static final String ANALYTICS_ENABLED = "anypoint.platform.analytics_enabled";
    private static final String ANALYTICS_ENABLED_DEFAULT = "true";

    private static final String CACHE_FILE = "anypoint.platform.analytics_cache_file";
    private static final String CACHE_FILE_DEFAULT = "api-platform-analytics.db";
    private static final String POLICY_VIOLATIONS_FILE = "anypoint.platform.analytics_policy_violations_file";
    private static final String POLICY_VIOLATIONS_FILE_DEFAULT = "api-platform-analytics-policy-violations.db";

    private static final String CACHE_CAPACITY = "anypoint.platform.analytics_cache_capacity";
    private static final Integer CACHE_CAPACITY_DEFAULT = 50000;

    private static final String POLICY_VIOLATIONS_CACHE_CAPACITY = "anypoint.platform.analytics_policy_violations_cache_capacity";
    private static final Integer POLICY_VIOLATIONS_CACHE_CAPACITY_DEFAULT = 100000;

    private static final String POLICY_VIOLATIONS_THRESHOLD = "anypoint.platform.analytics_policy_violations_threshold";
    private static final Integer POLICY_VIOLATIONS_THRESHOLD_DEFAULT = 10000;

    private static final String PUSH_FREQ = "anypoint.platform.analytics_push_freq";
    private static final Integer PUSH_FREQ_DEFAULT = 5;

    private static final String POLICY_VIOLATIONS_PUSH_FREQ = "anypoint.platform.analytics_policy_violations_push_freq";
    private static final Integer POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT = 5;

    private static final String ANALYTICS_BATCH_SIZE = "anypoint.platform.analytics_batch_size";
    private static final Integer ANALYTICS_BATCH_SIZE_DEFAULT = 50000;

    private static final String ANALYTICS_INCLUDE_CLIENT_IP = "anypoint.platform.analytics_include_client_ip";
    private static final String ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE = "true";

    private static final String ANALYTICS_MULTIPLE_CONSUMERS = "anypoint.platform.analytics_multiple_consumers_enabled";
    private static final String ANALYTICS_MULTIPLE_CONSUMERS_DEFAULT = "false";

    private static final String ANALYTICS_MODE = "anypoint.platform.analytics_mode";
    private static final String ANALYTICS_MODE_DEFAULT = "classic";

    private static final String ANALYTICS_SERVICE_MESH_HEADER = "anypoint.platform.analytics_service_mesh_header";
    private static final String ANALYTICS_SERVICE_MESH_HEADER_DEFAULT = "X-MULE-REPORT";

    public static final String ANALYTICS_OUTAGE_STATUS_CODES = "anypoint.platform.analytics_outage_status_codes";
    /**
     * Returned both when no codes are configured and when the configured value fails to parse, so
     * callers get this same list instance.
     */
    public static final List<Integer> DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES = Arrays.asList(429, 500, 501, 502, 503, 504);

    private static final String EVENTS_LOGGING_ENABLED = "anypoint.platform.log_analytics_events";
    private static final String EVENTS_LOGGING_ENABLED_DEFAULT = "false";

    /**
     * Only a case-insensitive "true" enables analytics; an absent property takes the default
     * "true", but a property set to whitespace trims to null and Boolean.valueOf(null) gives
     * false, as does any other word such as "yes".
     */
    public Boolean isEnabled() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_ENABLED, ANALYTICS_ENABLED_DEFAULT)));
    }

    public enum Mode {
        CLASSIC,
        SERVICE_MESH
    }

    public Boolean isServiceMesh() {
        return parseModeValue() == Mode.SERVICE_MESH;
    }

    private Mode parseModeValue() {
        String mode = StringUtils.trimToNull(System.getProperty(ANALYTICS_MODE, ANALYTICS_MODE_DEFAULT));
        // A blank value falls back to classic mode
        if (mode == null) {
            return Mode.CLASSIC;
        }
        // Matching is case-insensitive through toUpperCase, so "service_mesh" selects
        // SERVICE_MESH, while "service-mesh" fails valueOf and falls back to CLASSIC with a
        // warning.
        try {
            return Mode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("{} is not a valid Analytics configuration mode. Classic mode will be used", mode);
            return Mode.CLASSIC;
        }
    }

    /**
     * Returns null rather than an empty string when the header property is set to whitespace only.
     */
    public String getServiceMeshHeader() {
        return StringUtils.trimToNull(System.getProperty(ANALYTICS_SERVICE_MESH_HEADER, ANALYTICS_SERVICE_MESH_HEADER_DEFAULT));
    }

    /**
     * Without an analytics URI events always go through the agent; with a URI and the
     * multiple-consumers flag false they go to the cloud alone, and with both set they go both
     * ways.
     */
    public Boolean eventsThroughAgentEnabled() {
        return !isAnalyticsUriSet() || multipleConsumers();
    }

    public Boolean eventsToCloudEnabled() {
        return isAnalyticsUriSet();
    }

    public int getCacheCapacity() {
        return parseIntOrDefault(CACHE_CAPACITY, CACHE_CAPACITY_DEFAULT);
    }

    public int getPolicyViolationThreshold() {
        return parseIntOrDefault(POLICY_VIOLATIONS_THRESHOLD, POLICY_VIOLATIONS_THRESHOLD_DEFAULT);
    }

    public int getPolicyViolationsCacheCapacity() {
        return parseIntOrDefault(POLICY_VIOLATIONS_CACHE_CAPACITY, POLICY_VIOLATIONS_CACHE_CAPACITY_DEFAULT);
    }

    public int getPushFrequency() {
        return parseIntOrDefault(PUSH_FREQ, PUSH_FREQ_DEFAULT);
    }

    public int getPolicyViolationsPushFrequency() {
      return parseIntOrDefault(POLICY_VIOLATIONS_PUSH_FREQ, POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT);
    }

    public int getAnalyticsEventsBatchSize() {
      int configuredBatchSize = parseIntOrDefault(ANALYTICS_BATCH_SIZE, ANALYTICS_BATCH_SIZE_DEFAULT);
      // We have a min value of 1
      if (configuredBatchSize <= 0) {
        LOGGER.warn("Minimum value for batch size is 1, value specified was {}, setting will be defaulted to 1", configuredBatchSize);
        configuredBatchSize = 1;
      }
      return configuredBatchSize;
    }

    /**
     * A non-blank property is used verbatim as the file path; otherwise the default file name is
     * placed in the execution folder, which cacheFolder creates first when missing.
     */
    public File getAnalyticsCacheFile() {
        String policyViolationsFile = System.getProperty(CACHE_FILE);
        return StringUtils.isNotBlank(policyViolationsFile) ? new File(policyViolationsFile) :
                new File(cacheFolder(), CACHE_FILE_DEFAULT);
    }

  /**
   * Resolved like the analytics cache file with its own property and default name, so both stores
   * share the execution folder by default.
   */
  public File getAnalyticsPolicyViolationsCacheFile() {
    String policyViolationsFile = System.getProperty(POLICY_VIOLATIONS_FILE);
    return StringUtils.isNotBlank(policyViolationsFile) ? new File(policyViolationsFile) :
        new File(cacheFolder(), POLICY_VIOLATIONS_FILE_DEFAULT);
  }

  /**
   * Same rule as isEnabled: whitespace becomes false, absent uses the default true.
   */
  public boolean includeClientIp() {
      String property = StringUtils.trimToNull(System.getProperty(ANALYTICS_INCLUDE_CLIENT_IP, ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE));
      return Boolean.valueOf(property);
    }

    /**
     * A whitespace-only URI counts as unset, which routes all events through the agent.
     */
    private Boolean isAnalyticsUriSet() {
        return StringUtils.isNotBlank(StringUtils.trimToNull(System.getProperty(ANALYTICS_URI)));
    }

    private boolean multipleConsumers() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_MULTIPLE_CONSUMERS, ANALYTICS_MULTIPLE_CONSUMERS_DEFAULT)));
    }

    /**
     * Creating the folder here lets the default cache file paths be used even if nothing else has
     * made the execution folder yet.
     */
    private File cacheFolder() {
        File folder = MuleFoldersUtil.getExecutionFolder();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public List<Integer> getOutagesStatusCodes() {
      return parseStatusCodes(StringUtils.trimToNull(System.getProperty(ANALYTICS_OUTAGE_STATUS_CODES)));
    }

    private List<Integer> parseStatusCodes(String outageCodes) {
      if (outageCodes == null) {
        return DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES;
      }

      // Splits on commas with any surrounding whitespace, so "429 , 503" gives [429, 503]; split
      // drops trailing empty pieces, so "429," gives [429].
      String[] codesAsStrings = outageCodes.split("\\s*,\\s*");

      try {
        // One bad entry, such as "429,abc" or a leading comma, throws NumberFormatException and
        // replaces the whole value with the defaults instead of keeping the valid codes; numbers
        // are not range-checked.
        return Arrays.stream(codesAsStrings).map(Integer::parseInt).collect(Collectors.toList());
      } catch (NumberFormatException e) {
        LOGGER.error("Could not parse custom analytics outage status codes, value configured: {}", outageCodes);
        return DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES;
      }
    }

    /**
     * Follows the isEnabled boolean rule, but an absent property defaults to false.
     */
    public Boolean loggingEnabled() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(EVENTS_LOGGING_ENABLED, EVENTS_LOGGING_ENABLED_DEFAULT)));
    }
}
