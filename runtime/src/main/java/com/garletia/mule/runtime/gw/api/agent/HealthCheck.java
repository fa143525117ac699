package com.garletia.mule.runtime.gw.api.agent;

import org.mule.runtime.api.healthcheck.HealthCheckValidator;

/**
 * Allows to query the {@link HealthCheckValidator} for checking the applications traffic status
 *
 */
public interface HealthCheck {

  /**
   *
   * @return if the instance traffic is allowed
   */
  boolean isInstanceTrafficAllowed();

  /**
   * Returns if the application traffic is allowed or not
   *
   * @param applicationId
   * @return true if the application traffic is allowed, otherwise false.
   */
  boolean isApplicationTrafficAllowed(String applicationId);

  /**
   * Returns the {@link HealthCheckValidator} for the given key.
   *
   * @param customValidatorKey
   * @return the {@link HealthCheckValidator} given its name.
   */
  HealthCheckValidator getValidator(String customValidatorKey);

  /**
   * Returns the {@link HealthCheckValidator} of the given API.
   *
   * @param apiId
   */
  HealthCheckValidator getApiValidator(Long apiId);

}
