/*
 * Reads the throttling persistence settings from JVM system properties, falling back to string
 * defaults when a property is unset.
 */
package com.garletia.mule.throttling.policy;

import org.apache.commons.lang.StringUtils;

public class ThrottlingPropertiesUtil {
  public static final String TRHOTTLING_PERSISTENT_DATA_FREQ = "throttling.persistent_data_update_freq";
  public static final String DO_PERSIST_THROTTLING_DATA = "throttling.persistence_enabled";
  public static String THROTTLING_OBJECT_STORE = "_ThrottlingPersistentStore_";


  private static final String DEFAULT_TRHOTTLING_PERSISTENT_DATA_FREQ = "10";
  private static final String DEFAULT_THROTTLING_PERSISTENCE_ENABLED = "true";

  public static int getUpdatePersistentDataFreq() {
    // A non-numeric value makes Integer.valueOf throw NumberFormatException.
    return Integer.valueOf(System.getProperty(TRHOTTLING_PERSISTENT_DATA_FREQ, DEFAULT_TRHOTTLING_PERSISTENT_DATA_FREQ));
  }

  public static boolean persistenceEnabled() {
    // A blank value trims to null, which Boolean.valueOf reads as false; only "true", in any case,
    // enables persistence.
    return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(DO_PERSIST_THROTTLING_DATA, DEFAULT_THROTTLING_PERSISTENCE_ENABLED)));
  }

}
