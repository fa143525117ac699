package com.garletia.mule.runtime.gw.client.exception;

import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;

import org.slf4j.Logger;

/**
 * Logs a failed platform interaction as one line: "Could not {description} {subject}. {reason}", with the
 * server status when the platform answered. Subclasses decide how much of the stack trace goes with it.
 */
public abstract class NormalizedExceptionMessageLogger {

  protected final Logger logger;

  protected NormalizedExceptionMessageLogger(Logger logger) {
    this.logger = logger;
  }

  public void warn(String description, Object subject, Throwable e) {
    logger.warn(message(description, subject, e));
    logger.debug("Cause:", e);
  }

  public void error(String description, Object subject, Throwable e) {
    logger.error(message(description, subject, e));
    logger.debug("Cause:", e);
  }

  protected String message(String description, Object subject, Throwable e) {
    String message = String.format("Could not %s %s. %s", description, subject, ExceptionDescriptor.errorMessage(e));
    if (e instanceof HttpResponseException && ((HttpResponseException) e).statusCode() > 0) {
      message += " Server status: " + ((HttpResponseException) e).statusCode();
    }
    return message;
  }
}
