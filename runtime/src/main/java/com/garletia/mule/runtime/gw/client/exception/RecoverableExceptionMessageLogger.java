package com.garletia.mule.runtime.gw.client.exception;

import org.slf4j.Logger;

/**
 * For failures the next poll retries: the message says so.
 */
public class RecoverableExceptionMessageLogger extends NormalizedExceptionMessageLogger {

  public RecoverableExceptionMessageLogger(Logger logger) {
    super(logger);
  }

  @Override
  protected String format() {
    // Must keep the base order of placeholders: description, subject, reason. The retry note sits
    // between subject and reason.
    return "Failed to {} '{}'. This request will be retried after some backoff time. {}";
  }
}
