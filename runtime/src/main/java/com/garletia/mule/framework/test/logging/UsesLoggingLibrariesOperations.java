/*
 * Provides three Mule operations that each take the message body as content and write it at error
 * level through a different logging API (SLF4J, java.util.logging, Commons Logging), prefixing the
 * text with that API's tag.
 */
package com.garletia.mule.framework.test.logging;

import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.slf4j.LoggerFactory;

public class UsesLoggingLibrariesOperations {

  /**
   * All three loggers are static and named after this class, so logging configuration can target
   * them by that one category.
   */
  private static final org.slf4j.Logger slf4jLogger = LoggerFactory.getLogger(UsesLoggingLibrariesOperations.class);
  private static final Logger julLogger =
      Logger.getLogger(UsesLoggingLibrariesOperations.class.getName());
  private static final Log jclLogger = LogFactory.getLog(UsesLoggingLibrariesOperations.class);

  public void logWithSlf4j(@Content String message) {
    slf4jLogger.error("SLF4J: " + message);
  }

  public void logWithJavaUtilLogging(@Content String message) {
    // java.util.logging has no error method; severe is its highest standard level.
    julLogger.severe("JUL: " + message);
  }

  public void logWithCommonsLogging(@Content String message) {
    jclLogger.error("JCL: " + message);
  }
}
