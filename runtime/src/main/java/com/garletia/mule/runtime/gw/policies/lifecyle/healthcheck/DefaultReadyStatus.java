/* A readiness result with a description. */
package com.garletia.mule.runtime.gw.policies.lifecyle.healthcheck;

import org.mule.runtime.api.healthcheck.ReadyStatus;

import java.util.Optional;

public class DefaultReadyStatus implements ReadyStatus {

  private final boolean ready;
  private final String statusDescription;

  public DefaultReadyStatus(boolean ready, String statusDescription) {
    this.ready = ready;
    this.statusDescription = statusDescription;
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  @Override
  public Optional<String> statusDescription() {
    // A null description gives an empty Optional rather than an exception.
    return Optional.ofNullable(statusDescription);
  }
}
