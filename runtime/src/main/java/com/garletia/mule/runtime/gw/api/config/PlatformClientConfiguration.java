package com.garletia.mule.runtime.gw.api.config;

import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the connection to the API platform.
 */
public class PlatformClientConfiguration extends RuntimeConfiguration {

  public static final String BASE_URI = "anypoint.platform.base_uri";
  public static final String PROXY_HOST = "anypoint.platform.proxy_host";
  public static final String CLIENT_ID = "anypoint.platform.client_id";
  public static final String CLIENT_SECRET = "anypoint.platform.client_secret";
  public static final String ON_PREM = "anypoint.platform.on_prem";
  public static final String OFFLINE_MODE = "anypoint.platform.offline_mode";
  public static final String BACKOFF_ENABLED = "anypoint.platform.backoff";
  public static final String OUTAGES_STATUS_CODES = "anypoint.platform.outage_status_codes";
  /**
   * Unmodifiable; getOutagesStatusCodes() hands out copies of it.
   */
  public static final List<Integer> DEFAULT_OUTAGE_STATUS_CODES = Collections.unmodifiableList(Arrays.asList(503, 504));
  public static final String APIS_POLL_FREQUENCY = "anypoint.platform.poll_policies_freq";
  public static final String CLIENTS_POLL_FREQUENCY = "anypoint.platform.poll_clients_freq";
  public static final String API_KEEP_ALIVE_FREQUENCY = "anypoint.platform.api_keep_alive_freq";
  public static final String INITIALIZATION_RETRY_FREQUENCY = "anypoint.platform.initialization_retry_freq";
  public static final String DELETE_UNUSED_TEMPLATES = "anypoint.platform.delete_unused_templates_on_start";
  public static final String CONNECT_TIMEOUT = "anypoint.platform.connect_timeout";
  public static final String READ_TIMEOUT = "anypoint.platform.read_timeout";
  public static final String LEGACY_PROVIDER_ENABLED = "anypoint.platform.legacy_provider_enabled";

  public String getPlatformUri() {
    return stringOrDefault(BASE_URI, null);
  }

  public String getClientId() {
    return stringOrDefault(CLIENT_ID, null);
  }

  public String getClientSecret() {
    return stringOrDefault(CLIENT_SECRET, null);
  }

  /**
   * Removes the client secret from the system properties once the client has read it.
   */
  public void clearClientSecret() {
    // getClientSecret() returns null afterwards; isPlatformConfigured() does not depend on it.
    System.clearProperty(CLIENT_SECRET);
  }

  public boolean isPlatformConfigured() {
    // Needs only the base URI and client id, not the secret.
    return getPlatformUri() != null && getClientId() != null;
  }

  public boolean isOnPrem() {
    return parseBooleanOrDefault(ON_PREM, false);
  }

  public boolean isOfflineModeEnabled() {
    return parseBooleanOrDefault(OFFLINE_MODE, false);
  }

  public boolean backoffEnabled() {
    return parseBooleanOrDefault(BACKOFF_ENABLED, true);
  }

  public List<Integer> getOutagesStatusCodes() {
    String codes = stringOrDefault(OUTAGES_STATUS_CODES, null);
    if (codes == null) {
      // A new list on every call, so callers may change it without touching the default.
      return new ArrayList<>(DEFAULT_OUTAGE_STATUS_CODES);
    }
    List<Integer> statusCodes = new ArrayList<>();
    // "502, 503" gives [502, 503]; a non-number such as "50x" or "503,,504" throws
    // NumberFormatException, with no fallback to the defaults.
    for (String code : codes.split(",")) {
      statusCodes.add(Integer.valueOf(code.trim()));
    }
    return statusCodes;
  }

  public Period getApisPollFrequency() {
    // Seconds; a non-number logs a warning and gives 10 seconds.
    return Period.seconds(parseIntOrDefault(APIS_POLL_FREQUENCY, 10));
  }

  public Period getClientsPollFrequency() {
    return Period.seconds(parseIntOrDefault(CLIENTS_POLL_FREQUENCY, 10));
  }

  public Period getApiKeepAliveFrequency() {
    // Seconds, 30 by default.
    return Period.seconds(parseIntOrDefault(API_KEEP_ALIVE_FREQUENCY, 30));
  }

  /**
   * In seconds.
   */
  public int getPlatformInitializationRetryFrequency() {
    // A non-number logs a warning and gives 10.
    return parseIntOrDefault(INITIALIZATION_RETRY_FREQUENCY, 10);
  }

  public boolean deleteUnusedTemplatesOnStart() {
    return parseBooleanOrDefault(DELETE_UNUSED_TEMPLATES, true);
  }

  /**
   * Whether client applications may be looked up by their id alone (the legacy OAuth provider endpoint).
   */
  public boolean legacyProviderEnabled() {
    // True unless set to something other than "true".
    return parseBooleanOrDefault(LEGACY_PROVIDER_ENABLED, true);
  }

  public int getConnectTimeout() {
    // 10000 when unset, blank or not a number.
    return parseIntOrDefault(CONNECT_TIMEOUT, 10000);
  }

  /**
   * The proxy the platform is reached through, if one is set.
   */
  public String getProxyHost() {
    return stringOrDefault(PROXY_HOST, null);
  }

  public int getReadTimeout() {
    // 10000 when unset, blank or not a number.
    return parseIntOrDefault(READ_TIMEOUT, 10000);
  }
}
