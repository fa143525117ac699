// Stand-in for the runtime host's readiness check contract: called members only.
package org.mule.runtime.api.healthcheck;

@FunctionalInterface
public interface HealthCheckValidator {

  ReadyStatus ready();
}
