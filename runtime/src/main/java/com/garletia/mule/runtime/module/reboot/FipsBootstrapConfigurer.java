/*
 * Runs FIPS setup during bootstrap only when the resolver yields a security manager, and returns
 * true whether or not one was found. Any exception raised while resolving or configuring is
 * rethrown as a BootstrapConfigurationException with code 2 that carries the cause's message.
 */
package com.garletia.mule.runtime.module.reboot;

import static java.lang.String.format;

import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.mule.runtime.module.boot.internal.BootstrapConfigurer;

/**
 * Bootstrap class in charge of configuring fips.
 */
public class FipsBootstrapConfigurer implements BootstrapConfigurer {

  private final FipsSecurityManagerResolver fipsSecurityManagerResolver = new DefaultFipsSecurityManagerResolver();

  @Override
  public boolean configure() throws BootstrapConfigurationException {
    try {
      fipsSecurityManagerResolver.resolve().ifPresent(FipsSecurityManager::configureFips);
      return true;
    } catch (Exception e) {
      throw new BootstrapConfigurationException(2,
                                                format("Error found when trying to configure FIPS: %s", e.getMessage()), e);
    }
  }
}
