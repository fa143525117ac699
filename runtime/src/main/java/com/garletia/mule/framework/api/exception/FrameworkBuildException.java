package com.garletia.mule.framework.api.exception;

/**
 * Thrown when a {@link com.garletia.mule.framework.api.MuleFramework} can't be built.
 */
public class FrameworkBuildException extends Exception {

  /**
   * Checked, so every caller that builds a framework must handle or declare it.
   */
  public FrameworkBuildException(String message, Throwable cause) {
    super(message, cause);
  }
}
