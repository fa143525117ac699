/*
 * Reads the runtime's analytics settings from JVM system properties, applying a hard-coded default
 * for each one that is absent. Nothing is cached: every getter reads its property again, so a
 * change made with System.setProperty shows up on the next call. Whether the analytics base URI is
 * set decides the routing: with no URI, events go through the agent only, and with a URI they go
 * to the cloud, and also through the agent when multiple consumers are enabled. The numeric
 * getters call the inherited parseIntOrDefault.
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
  private static final String ANALYTICS_URI =
      "anypoint.platform.analytics_base_uri";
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
  private static final Integer POLICY_VIOLATIONS_THRESHOLD_DEFAULT =
      10000;

  private static final String PUSH_FREQ = "anypoint.platform.analytics_push_freq";
  private static final Integer PUSH_FREQ_DEFAULT = 5;
  private static final String POLICY_VIOLATIONS_PUSH_FREQ = "anypoint.platform.analytics_policy_violations_push_freq";
  private static final Integer POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT =
      5;

  private static final String ANALYTICS_BATCH_SIZE =
      "anypoint.platform.analytics_batch_size";
  private static final Integer ANALYTICS_BATCH_SIZE_DEFAULT =
      50000;

  private static final String ANALYTICS_INCLUDE_CLIENT_IP =
      "anypoint.platform.analytics_include_client_ip";
  private static final String ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE =
      "true";

  private static final String ANALYTICS_MULTIPLE_CONSUMERS = "anypoint.platform.analytics_multiple_consumers_enabled";
  private static final String ANALYTICS_MULTIPLE_CONSUMERS_DEFAULT = "false";
  private static final String ANALYTICS_AGENT_PUSH = "anypoint.platform.analytics_agent_push_enabled";
  private static final String ANALYTICS_AGENT_PUSH_DEFAULT = "false";
  public static final String ANALYTICS_OUTAGE_STATUS_CODES = "anypoint.platform.analytics_outage_status_codes";
  /**
   * Returned both when the property is unset and when any entry in it fails to parse.
   */
  public static final List<Integer> DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES = Arrays.asList(429, 500, 501, 502, 503, 504);

  public AnalyticsConfiguration() {
  }

  /**
   * trimToNull turns a blank value into null and Boolean.valueOf(null) is false, so a property set
   * to spaces disables analytics; only "true", in any letter case, enables it.
   */
  public Boolean isEnabled() {
    return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_ENABLED, ANALYTICS_ENABLED_DEFAULT)));
  }

  public Boolean eventsFromAgentEnabled() {
    return agentPush();
  }

  /**
   * Example: URI set and multiple consumers off gives false, so events go to the cloud only; with
   * no URI this is true whatever the consumers flag holds.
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

  public int getPolicyViolationsCacheCapacity() { return parseIntOrDefault(POLICY_VIOLATIONS_CACHE_CAPACITY, POLICY_VIOLATIONS_CACHE_CAPACITY_DEFAULT); }

  public int getPushFrequency() {
    return parseIntOrDefault(PUSH_FREQ, PUSH_FREQ_DEFAULT);
  }

  public int getPolicyViolationsPushFrequency() {
    return parseIntOrDefault(POLICY_VIOLATIONS_PUSH_FREQ, POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT);
  }

  /**
   * Clamps zero or negative values to 1 with a warning, e.g. -5 becomes 1; values above the
   * default pass through unchanged.
   */
  public int getAnalyticsEventsBatchSize() {
    int configuredBatchSize = parseIntOrDefault(ANALYTICS_BATCH_SIZE, ANALYTICS_BATCH_SIZE_DEFAULT);
    if (configuredBatchSize <= 0) {
      LOGGER.warn("Minimum value for batch size is 1, value specified was {}, setting will be defaulted to 1", configuredBatchSize);
      configuredBatchSize = 1;
    }
    return configuredBatchSize;
  }

  /**
   * A blank or missing path falls back to the default file name inside the execution folder; a
   * given path is used as is, whether relative or absolute.
   */
  public File getAnalyticsCacheFile() {
    String cacheFile = System.getProperty(CACHE_FILE);
    return StringUtils.isNotBlank(cacheFile) ? new File(cacheFile) : new File(cacheFolder(), CACHE_FILE_DEFAULT);
  }

  public File getAnalyticsPolicyViolationsCacheFile() {
    String policyViolationsFile = System.getProperty(POLICY_VIOLATIONS_FILE);
    return StringUtils.isNotBlank(policyViolationsFile) ? new File(policyViolationsFile) : new File(cacheFolder(), POLICY_VIOLATIONS_FILE_DEFAULT);
  }

  public boolean includeClientIp() {
    return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_INCLUDE_CLIENT_IP, ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE)));
  }

  /**
   * Whitespace alone counts as unset, so a URI of spaces still routes events through the agent
   * only.
   */
  private Boolean isAnalyticsUriSet() {
    return StringUtils.isNotBlank(StringUtils.trimToNull(System.getProperty(ANALYTICS_URI)));
  }

  private boolean multipleConsumers() {
    return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_MULTIPLE_CONSUMERS, ANALYTICS_MULTIPLE_CONSUMERS_DEFAULT)));
  }

  private boolean agentPush() {
    return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_AGENT_PUSH, ANALYTICS_AGENT_PUSH_DEFAULT)));
  }

  /**
   * Creates the execution folder when it does not exist, so the default cache files resolve to a
   * folder that is already on disk.
   */
  private File cacheFolder() {
    File folder = MuleFoldersUtil.getExecutionFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }

  public  List<Integer> getOutagesStatusCodes() {
    return parseStatusCodes(StringUtils.trimToNull(System.getProperty(ANALYTICS_OUTAGE_STATUS_CODES)));
  }

  /**
   * Splits on commas together with any whitespace around them, so "429 , 503" yields [429, 503].
   * String.split drops trailing empty strings, so "429," yields [429]. A leading comma or any
   * non-numeric entry, as in "429,abc", throws NumberFormatException. The whole list then falls
   * back to the defaults rather than keeping the entries that parsed.
   */
  private List<Integer> parseStatusCodes(String outageCodes) {
    if (outageCodes == null) {
      return DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES;
    }
    String[] codesAsStrings = outageCodes.split("\\s*,\\s*");
    try {
      return Arrays.stream(codesAsStrings).map(Integer::parseInt).collect(Collectors.toList());
    } catch (NumberFormatException e) {
      LOGGER.error("Could not parse custom analytics outage status codes, value configured: {}", outageCodes);
      return DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES;
    }
  }
}
