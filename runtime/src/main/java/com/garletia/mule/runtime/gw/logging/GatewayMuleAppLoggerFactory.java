package com.garletia.mule.runtime.gw.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class that returns an org.slf4j.Logger that is an instance of {@link GatewayMuleAppLogger}
 */
public class GatewayMuleAppLoggerFactory {

  /**
   * Each call returns a new wrapper around the SLF4J logger for the class.
   */
  public static Logger getLogger(Class<?> clazz) {
    return new GatewayMuleAppLogger(LoggerFactory.getLogger(clazz));
  }

}
