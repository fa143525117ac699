package com.garletia.mule.runtime.gw.client.exception;

import org.slf4j.Logger;

/**
 * For failures nothing retries by itself: errors carry their stack trace.
 */
public class NonRecoverableExceptionMessageLogger extends NormalizedExceptionMessageLogger {

  public NonRecoverableExceptionMessageLogger(Logger logger) {
    super(logger);
  }

  @Override
  public void error(String description, Object subject, Throwable e) {
    logger.error(message(description, subject, e), e);
  }
}
