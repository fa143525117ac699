package com.garletia.mule.distributions.metrics;

import java.io.IOException;

/**
 * Exception thrown when {@link OpenTelemetryTestServer} is not working as expected.
 */
public class OpenTelemetryTestServerException extends RuntimeException {

  /**
   * Wraps an I/O failure from the test server so callers need not declare IOException.
   */
  public OpenTelemetryTestServerException(IOException e) {
    super(e);
  }
}
