package com.garletia.mule.runtime.module.reboot;

/**
 * The FIPS providers could not be installed.
 */
public class FipsSecurityConfigurationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers of configureFips aren't forced to catch it.
   */
  public FipsSecurityConfigurationException(Throwable cause) {
    super(cause);
  }
}
