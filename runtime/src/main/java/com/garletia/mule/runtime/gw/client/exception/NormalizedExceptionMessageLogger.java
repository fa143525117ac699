package com.garletia.mule.runtime.gw.client.exception;

import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;

import org.slf4j.Logger;

/**
 * Logs a failed platform interaction as one line: "Failed to {description} '{subject}'. {reason}", in the form
 * each subclass gives; the stack trace goes at debug level.
 */
public abstract class NormalizedExceptionMessageLogger {

  protected final Logger logger;

  protected NormalizedExceptionMessageLogger(Logger logger) {
    this.logger = logger;
  }

  public void warn(String description, Object subject, Throwable e) {
    // The reason goes in as errorMessage(e), not e, so the warning stays on one line. The stack
    // trace shows only with debug enabled.
    logger.warn(format(), description, subject, ExceptionDescriptor.errorMessage(e));
    logger.debug("Cause:", e);
  }

  public void error(String description, Object subject, Throwable e) {
    // Same one-line form as warn, at error level. The cause again goes only to debug.
    logger.error(format(), description, subject, ExceptionDescriptor.errorMessage(e));
    logger.debug("Cause:", e);
  }

  /**
   * The message, with the description, the subject and the reason as its three arguments.
   */
  protected abstract String format();
}
