package com.garletia.mule.runtime.module.reboot;

import java.util.Optional;

/**
 * Chooses the {@link FipsSecurityManager} for the configured security model; empty when FIPS is not configured.
 */
public interface FipsSecurityManagerResolver {

  /**
   * Empty means FIPS is not configured and nothing should change.
   */
  Optional<FipsSecurityManager> resolve();
}
