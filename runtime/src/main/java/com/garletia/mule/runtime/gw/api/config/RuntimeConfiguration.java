package com.garletia.mule.runtime.gw.api.config;

import static org.apache.commons.lang3.StringUtils.trimToNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the gateway settings: each one is a system property read when asked, with a default.
 */
public class RuntimeConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeConfiguration.class);

  /**
   * trimToNull makes a blank property count as unset.
   */
  protected String stringOrDefault(String property, String defaultValue) {
    String value = trimToNull(System.getProperty(property));
    return value == null ? defaultValue : value;
  }

  /**
   * The Integer default may be null, in which case null is returned.
   */
  protected Integer parseIntOrDefault(String property, Integer defaultValue) {
    String value = trimToNull(System.getProperty(property));
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      // "12s" logs this warning and gives the default instead of failing.
      LOGGER.warn("{} is not a valid value for {}. {} will be used.", value, property, defaultValue);
      return defaultValue;
    }
  }

  /**
   * Boxes the default and reuses the Integer form, so both log the same way.
   */
  protected int parseIntOrDefault(String property, int defaultValue) {
    return parseIntOrDefault(property, Integer.valueOf(defaultValue));
  }

  protected boolean parseBooleanOrDefault(String property, boolean defaultValue) {
    String value = trimToNull(System.getProperty(property));
    // Only "true" in any case gives true; "yes" gives false, not the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
