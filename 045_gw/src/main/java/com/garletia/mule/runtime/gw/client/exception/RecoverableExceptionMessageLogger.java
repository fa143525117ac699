package com.garletia.mule.runtime.gw.client.exception;

import org.slf4j.Logger;

/**
 * For failures the next poll retries: the one-line message only, the stack trace at debug level.
 */
public class RecoverableExceptionMessageLogger extends NormalizedExceptionMessageLogger {

  public RecoverableExceptionMessageLogger(Logger logger) {
    super(logger);
  }
}
