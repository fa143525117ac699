package com.garletia.mule.runtime.core.internal.config;

/**
 * Contains constants that may be used for changing the default behavior of different kind of features.
 */
public final class EEMuleProperties {

  /**
   * Property used to configure the processing type of DataWeave scripts.
   */
  @Deprecated
  public static final String DATA_WEAVE_SCRIPT_PROCESSING_TYPE = "mule.dwScript.processingType";

  /**
   * System property key for selecting the Kryo object serializer.
   */
  public static final String KRYO_OBJECT_SERIALIZER = "kryo.serializer";

  /**
   * System property key for the XA connection management strategy.
   */
  public static final String BTI_XA_CONNECTION_MGMT_STRATEGY = "bti.xa.connection.management.strategy";

  /**
   * This class cannot be instantiated.
   */
  private EEMuleProperties() {}
}
