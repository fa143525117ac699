package com.garletia.mule.runtime.gw.deployment.tracking;

/**
 * A failure on a api tracking execution.
 */
public class ApiTrackingFailedException extends RuntimeException {

  private static final long serialVersionUID = -4757410634550399556L;

  /**
   * Wraps the underlying cause as an unchecked exception so callers need not declare it.
   */
  public ApiTrackingFailedException(Throwable e) {
    super(e);
  }
}
