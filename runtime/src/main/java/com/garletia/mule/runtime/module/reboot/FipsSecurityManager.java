package com.garletia.mule.runtime.module.reboot;

/**
 * Puts the JVM's security providers and settings in FIPS mode.
 */
public interface FipsSecurityManager {

  /**
   * Fails with the unchecked FipsSecurityConfigurationException when providers can't be installed.
   */
  void configureFips() throws FipsSecurityConfigurationException;
}
