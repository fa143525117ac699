package com.garletia.mule.runtime.gw.client.exception;

import org.slf4j.Logger;

/**
 * For failures nothing retries by itself.
 */
public class NonRecoverableExceptionMessageLogger extends NormalizedExceptionMessageLogger {

  public NonRecoverableExceptionMessageLogger(Logger logger) {
    super(logger);
  }

  @Override
  protected String format() {
    // Three placeholders, filled by the base class in order: description, subject, reason.
    return "Failed to {} '{}'. {}";
  }
}
