// Stand-in for the runtime host's readiness result: called members only.
package org.mule.runtime.api.healthcheck;

import java.util.Optional;

public interface ReadyStatus {

  boolean isReady();

  default Optional<String> statusDescription() {
    return Optional.empty();
  }
}
