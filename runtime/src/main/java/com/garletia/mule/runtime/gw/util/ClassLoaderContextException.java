package com.garletia.mule.runtime.gw.util;

/**
 * Exception for ClassLoaderContext if there is an error configuring or replaying a context.
 */
public class ClassLoaderContextException extends RuntimeException {

  /**
   * Builds a ClassLoaderContextException.
   *
   * @param message the exception message, may be {@code null}
   * @param cause the cause of this exception, may be {@code null}
   */
  public ClassLoaderContextException(String message, Throwable cause) {
    // Both arguments are passed straight to RuntimeException, so either may be null.
    super(message, cause);
  }
}
