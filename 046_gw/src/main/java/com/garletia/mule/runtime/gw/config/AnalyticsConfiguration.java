/*
 * Reads analytics settings from JVM system properties on every call, so a property changed at
 * runtime takes effect on the next read. Fixed defaults apply when a property is absent. Numeric
 * values go through the inherited parseIntOrDefault, while the outage status code list is parsed
 * here. The URI and multiple-consumer flags together decide whether events go to the cloud,
 * through the agent, or both. The two cache-file getters fall back to files inside the Mule
 * execution folder, creating that folder when needed.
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

    private static final String ANALYTICS_URI = "anypoint.platform.analytics_base_uri";

    private static final String ANALYTICS_ENABLED = "anypoint.platform.analytics_enabled";
    private static final String ANALYTICS_ENABLED_DEFAULT = "true";

    private static final String CACHE_FILE = "anypoint.platform.analytics_cache_file";
    private static final String CACHE_FILE_DEFAULT = "api-platform-analytics.db";

    private static final String POLICY_VIOLATIONS_FILE = "anypoint.platform.analytics_policy_violations_file";
    private static final String POLICY_VIOLATIONS_FILE_DEFAULT = "api-platform-analytics-policy-violations.db";

    private static final String CACHE_CAPACITY = "anypoint.platform.analytics_cache_capacity";
    private static final Integer CACHE_CAPACITY_DEFAULT = 50000;

    private static final String POLICY_VIOLATIONS_CACHE_CAPACITY =
            "anypoint.platform.analytics_policy_violations_cache_capacity";
    private static final Integer POLICY_VIOLATIONS_CACHE_CAPACITY_DEFAULT = 100000;

    private static final String POLICY_VIOLATIONS_THRESHOLD =
            "anypoint.platform.analytics_policy_violations_threshold";
    private static final Integer POLICY_VIOLATIONS_THRESHOLD_DEFAULT = 10000;

    private static final String PUSH_FREQ = "anypoint.platform.analytics_push_freq";
    private static final Integer PUSH_FREQ_DEFAULT = 5;

    private static final String POLICY_VIOLATIONS_PUSH_FREQ =
            "anypoint.platform.analytics_policy_violations_push_freq";
    private static final Integer POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT = 5;

    private static final String ANALYTICS_BATCH_SIZE = "anypoint.platform.analytics_batch_size";
    private static final Integer ANALYTICS_BATCH_SIZE_DEFAULT = 50000;

    private static final String ANALYTICS_INCLUDE_CLIENT_IP = "anypoint.platform.analytics_include_client_ip";
    private static final String ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE = "true";

    private static final String ANALYTICS_MULTIPLE_CONSUMERS = "anypoint.platform.analytics_multiple_consumers_enabled";
    private static final String ANALYTICS_MULTIPLE_CONSUMERS_DEFAULT= "false";

    private static final String ANALYTICS_SERVICE_MESH = "anypoint.platform.analytics_service_mesh";
    private static final String ANALYTICS_SERVICE_MESH_DEFAULT= "false";

    private static final String ANALYTICS_SERVICE_MESH_HEADER = "anypoint.platform.analytics_service_mesh_header";
    private static final String ANALYTICS_SERVICE_MESH_HEADER_DEFAULT= "X-MULE-REPORT";

    /**
     * Holds a comma-separated list of HTTP status codes; parseStatusCodes defines the accepted
     * format and its fallback.
     */
    public static final String ANALYTICS_OUTAGE_STATUS_CODES = "anypoint.platform.analytics_outage_status_codes";

    // Default Outage status codes configuration: 429 and 500 to 504
    public static final List<Integer> DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES = Arrays.asList(429, 500, 501, 502, 503, 504);


    /**
     * An absent property yields true. A property set to blank text is trimmed to null and reads as
     * false, as does any value other than a case-insensitive "true".
     */
    public Boolean isEnabled() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_ENABLED, ANALYTICS_ENABLED_DEFAULT)));
    }

    public Boolean isServiceMesh() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_SERVICE_MESH, ANALYTICS_SERVICE_MESH_DEFAULT)));
    }

    /**
     * Returns null, not the default, when the property is present but blank.
     */
    public String getServiceMeshHeader() {
        return StringUtils.trimToNull(System.getProperty(ANALYTICS_SERVICE_MESH_HEADER, ANALYTICS_SERVICE_MESH_HEADER_DEFAULT));
    }

    /**
     * Agent delivery is on when no analytics URI is configured, or alongside cloud delivery when
     * multiple consumers are enabled. With a URI and the flag off, events go to the cloud only;
     * with no URI, to the agent only; with both set, to each.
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

        // Zero or negative values are clamped, so a configured -5 logs a warning and yields 1;
        // there is no upper bound.
        if (configuredBatchSize <= 0) {
            LOGGER.warn("Minimum value for batch size is 1, value specified was {}, setting will be defaulted to 1",
                    configuredBatchSize);
            configuredBatchSize = 1;
        }

        return configuredBatchSize;
    }

    public File getAnalyticsCacheFile() {
        // A blank or absent property selects the default file in the execution folder. A set path
        // is used as given, with relative paths resolving against the JVM working directory.
        String policyViolationsFile = System.getProperty(CACHE_FILE);

        return StringUtils.isNotBlank(policyViolationsFile) ? new File(policyViolationsFile) :
                new File(cacheFolder(), CACHE_FILE_DEFAULT);
    }

    public File getAnalyticsPolicyViolationsCacheFile() {
        String policyViolationsFile = System.getProperty(POLICY_VIOLATIONS_FILE);

        return StringUtils.isNotBlank(policyViolationsFile) ? new File(policyViolationsFile) :
                new File(cacheFolder(), POLICY_VIOLATIONS_FILE_DEFAULT);
    }

    public boolean includeClientIp() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_INCLUDE_CLIENT_IP, ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE)));
    }

    private Boolean isAnalyticsUriSet() {
        // Whitespace-only values count as unset, which routes events to the agent path instead of
        // the cloud.
        return StringUtils.isNotBlank(StringUtils.trimToNull(System.getProperty(ANALYTICS_URI)));
    }

    private boolean multipleConsumers() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(ANALYTICS_MULTIPLE_CONSUMERS, ANALYTICS_MULTIPLE_CONSUMERS_DEFAULT)));
    }

    /**
     * Only reached when no explicit file path is configured; it ensures the folder exists before a
     * default cache file is placed in it.
     */
    private File cacheFolder() {
        final File folder = MuleFoldersUtil.getExecutionFolder();

        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }

    /**
     * Reads system property ANALYTICS_OUTAGE_STATUS_CODES if present, and returns the associated
     * list of status codes. If not present, by default it returns DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES
     */
    public List<Integer> getOutagesStatusCodes() {
        return parseStatusCodes(StringUtils.trimToNull(System.getProperty(ANALYTICS_OUTAGE_STATUS_CODES)));
    }

    /**
     * Parses a status codes values comma separated and returns a list of integers representing the status codes.
     * If a problem occurs a default value is returned instead
     */
    private List<Integer> parseStatusCodes(String outageCodes) {
        // An absent or blank property returns the shared, fixed-size default list, so callers
        // cannot add to it.
        if (outageCodes == null) return DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES;

        // Separators absorb surrounding spaces, so "429 , 503" gives [429, 503]. A trailing comma
        // is dropped by split, but a leading or doubled comma produces an empty token.
        final String[] codesAsStrings = outageCodes.split("\\s*,\\s*");
        try {
            return Arrays.stream(codesAsStrings).map(Integer::parseInt).collect(Collectors.toList());
        } catch (NumberFormatException e) {
            // A single bad token, such as in "429,abc" or ",429", discards the whole value and
            // returns the defaults rather than keeping the valid codes.
            LOGGER.error("Could not parse custom analytics outage status codes, value configured: {}", outageCodes);
            return DEFAULT_ANALYTICS_OUTAGE_STATUS_CODES;
        }
    }
}
